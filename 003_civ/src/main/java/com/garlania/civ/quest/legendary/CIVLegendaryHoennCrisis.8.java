package com.garlania.civ.quest.legendary;

import com.garlania.civ.entity.LegendaryStoryActorRole;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.common.EventBusSubscriber;
import org.arcadia.arc_quest.dialogue.api.DialogueText;

/**
 * Helpers that build Hoenn legendary dialogue text, speaker lookups and resource ids,
 * plus the small pending-state records used to tick dialogue and battles.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {

    /**
     * Chooses one language per call, so a language file gets only its own text. The key prefix
     * must stay the same as in tr, or tr will not find these entries.
     */
    private static void put(BiConsumer<String, String> add, boolean zh, String path, String zhText, String enText) {
        add.accept("dialogue.incandescentveritycore.legendary_path.hoenn." + path, zh ? zhText : enText);
    }

    /**
     * Builds the same key as put: path "intro" becomes
     * "dialogue.incandescentveritycore.legendary_path.hoenn.intro".
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable("dialogue.incandescentveritycore.legendary_path.hoenn." + path, args);
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    private static DialogueText maxieSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.maxie");
    }

    private static DialogueText archieSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.archie");
    }

    private static DialogueText professorSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.prof_elmwood");
    }

    private static DialogueText xiaoYaoSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.xiao_yao");
    }

    private static DialogueText arcadiaSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.arcadia");
    }

    private static DialogueText draconidSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.draconid");
    }

    private static DialogueText sangbaiSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.legendary.sangbai");
    }

    private static DialogueText groudonSpeaker() {
        return DialogueText.translatable("legendary.incandescentveritycore.groudon.name");
    }

    private static DialogueText kyogreSpeaker() {
        return DialogueText.translatable("legendary.incandescentveritycore.kyogre.name");
    }

    private static DialogueText rayquazaSpeaker() {
        return DialogueText.translatable("legendary.incandescentveritycore.rayquaza.name");
    }

    /**
     * The combined speaker name lives under the Hoenn dialogue keys, while the single legendaries
     * use their own name keys.
     */
    private static DialogueText groudonKyogreSpeaker() {
        return tr("speaker.groudon_kyogre");
    }

    /**
     * Path "intro" gives "incandescentveritycore:dialogue/legendary_path/hoenn/intro".
     */
    private static String dialogueId(String path) {
        return id("dialogue/legendary_path/hoenn/" + path);
    }

    /**
     * fromNamespaceAndPath throws on characters not allowed in a resource path, but id does no
     * such check.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Each record is immutable, so tick and retry return new copies, and callers must store what
     * they return.
     */
    private record PendingDialogue(LegendaryStoryActorRole role, UUID actorId, String dialogueId, String phase, int remainingTicks) {
        private PendingDialogue tick() {
            // Nothing stops this at zero, so ticking past the deadline makes remainingTicks
            // negative.
            return new PendingDialogue(this.role, this.actorId, this.dialogueId, this.phase, this.remainingTicks - 1);
        }

        // Drops the bound actor so a new one is looked up on the next attempt.
        private PendingDialogue retry() {
            // Restarts the wait at 28 ticks, whatever was left before.
            return new PendingDialogue(this.role, null, this.dialogueId, this.phase, 28);
        }
    }

    private record PendingBattle(LegendaryStoryActorRole role, UUID actorId, int remainingTicks) {
        private PendingBattle tick() {
            return new PendingBattle(this.role, this.actorId, this.remainingTicks - 1);
        }

        private PendingBattle retry() {
            // Unlike PendingDialogue.retry, this keeps the bound actor and only restarts the
            // countdown at 10.
            return new PendingBattle(this.role, this.actorId, 10);
        }
    }

    private record PendingRayquazaBattle(UUID encounterId, int remainingTicks) {
        private PendingRayquazaBattle tick() {
            return new PendingRayquazaBattle(this.encounterId, this.remainingTicks - 1);
        }

        private PendingRayquazaBattle retry() {
            return new PendingRayquazaBattle(this.encounterId, 10);
        }
    }

    private record PendingOrbLegendaryBattle(UUID encounterId, UUID orbEntityId, String phase, int remainingTicks) {
        private PendingOrbLegendaryBattle tick() {
            return new PendingOrbLegendaryBattle(this.encounterId, this.orbEntityId, this.phase, this.remainingTicks - 1);
        }

        private PendingOrbLegendaryBattle retry() {
            return new PendingOrbLegendaryBattle(this.encounterId, this.orbEntityId, this.phase, 10);
        }
    }

    private record ActiveDialogueNode(String dialogueId, String nodeId) {
    }
}
