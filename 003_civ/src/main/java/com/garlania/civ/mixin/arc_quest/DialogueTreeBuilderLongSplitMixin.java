package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.quest.dialogue.CIVLongDialogueSplits;

import java.util.List;

import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns one say of a long translated line into a chain of nodes, one per split part, linked by
 * delays and auto-next.
 */
@Mixin(value = DialogueTreeBuilder.class, remap = false)
public abstract class DialogueTreeBuilderLongSplitMixin {

    @Shadow
    private String curNodeId;

    @Shadow
    private DialogueText curSpeaker;

    @Unique
    private boolean incandescentveritycore$expandingLongDialogue;

    @Inject(method = "say(Lorg/arcadia/arc_quest/dialogue/api/DialogueText;Ljava/lang/String;)Lorg/arcadia/arc_quest/dialogue/builder/DialogueTreeBuilder;",
            at = @At("HEAD"), cancellable = true)
    private void incandescentveritycore$expandLongDialogue(DialogueText text, String stableId,
                                                           CallbackInfoReturnable<DialogueTreeBuilder> cir) {
        // The flag stops the nested say calls below from splitting again. Without an open node,
        // the original say runs.
        if (this.incandescentveritycore$expandingLongDialogue || this.curNodeId == null) {
            return;
        }

        CIVLongDialogueSplits.CapturedText captured = CIVLongDialogueSplits.captured(text);
        if (captured == null) {
            return;
        }

        List<CIVLongDialogueSplits.Part> parts = CIVLongDialogueSplits.parts(captured.key());
        // One part or none leaves nothing to split, so the original say runs.
        if (parts.size() < 2) {
            return;
        }

        DialogueTreeBuilder builder = (DialogueTreeBuilder) (Object) this;
        String originalNodeId = this.curNodeId;
        DialogueText originalSpeaker = this.curSpeaker;
        DialogueText.DialogueArg[] args = captured.args();

        this.incandescentveritycore$expandingLongDialogue = true;
        try {
            for (int index = 0; index < parts.size(); index++) {
                if (index > 0) {
                    // For node "intro" with 3 parts, this gives "intro", "intro__split_2" and
                    // "intro__split_3". The first part stays in the open node.
                    builder.node(splitNodeId(originalNodeId, index));
                    // Each new node gets the original speaker again.
                    if (originalSpeaker != null) {
                        builder.speaker(originalSpeaker);
                    }
                }

                // Say ids follow the same numbering: stableId, then stableId__split_2 and so on.
                String splitSayId = index == 0 ? stableId : stableId + "__split_" + (index + 1);
                builder.say(DialogueText.translatable(CIVLongDialogueSplits.splitKey(captured.key(), index), args),
                        splitSayId);

                // The last part gets no delay or auto-next, so later builder calls (choices and
                // the like) attach to the final split node.
                if (index < parts.size() - 1) {
                    CIVLongDialogueSplits.Part part = parts.get(index);
                    builder.delay(CIVLongDialogueSplits.delayFor(part));
                    builder.autoNext(splitNodeId(originalNodeId, index + 1));
                }
            }
        } finally {
            this.incandescentveritycore$expandingLongDialogue = false;
        }

        // Cancels the original say so the unsplit text is not added too. The builder is returned
        // for chaining.
        cir.setReturnValue(builder);
    }

    @Unique
    private static String splitNodeId(String originalNodeId, int zeroBasedIndex) {
        // Index 0 maps to suffix 1, but index 0 keeps the original id, so the first generated
        // suffix is __split_2.
        return originalNodeId + "__split_" + (zeroBasedIndex + 1);
    }
}
