package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.quest.dialogue.CIVLongDialogueSplits;

import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DialogueText.class, remap = false)
public abstract class DialogueTextLongSplitMixin {

    /**
     * Records each translatable text's key and args so the tree builder can look them up and split
     * long lines.
     */
    @Inject(method = "translatable", at = @At("RETURN"))
    private static void incandescentveritycore$captureTranslation(String key, DialogueText.DialogueArg[] args,
                                                                  CallbackInfoReturnable<DialogueText> cir) {
        CIVLongDialogueSplits.capture(cir.getReturnValue(), key, args);
    }
}
