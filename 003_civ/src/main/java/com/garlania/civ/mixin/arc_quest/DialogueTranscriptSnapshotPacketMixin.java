package com.garlania.civ.mixin.arc_quest;

import java.util.List;
import java.util.UUID;

import org.arcadia.arc_quest.dialogue.network.S2CDialogueTranscriptDeltaPacket;
import org.arcadia.arc_quest.dialogue.network.S2CDialogueTranscriptSnapshotPacket;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = S2CDialogueTranscriptSnapshotPacket.class, remap = false)
public abstract class DialogueTranscriptSnapshotPacketMixin {
    @Shadow
    @Final
    @Mutable
    private List<S2CDialogueTranscriptDeltaPacket.Entry> entries;

    /**
     * After construction, swaps in an immutable copy so later changes to the caller's list do not
     * change the packet. List.copyOf rejects null lists and null entries.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void civ$copyEntries(UUID sessionId,
                                 List<S2CDialogueTranscriptDeltaPacket.Entry> entries,
                                 CallbackInfo ci) {
        this.entries = List.copyOf(entries);
    }
}
