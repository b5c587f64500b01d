/*
 * Handles a player hitting the Xiao Yao NPC. The NPC flinches, is knocked back and is healed to
 * full, and the player takes one point of damage. One of three one-line retort dialogues is chosen
 * at random. register builds all three trees from parallel IDs and numbered translation keys.
 * tryHandle applies a 20-tick per-player cooldown kept in a concurrent map, and plays an angry
 * emote if no dialogue opens. cleanup drops the player's cooldown entry.
 */
package com.garlania.civ.quest.decorative;

import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.XiaoYaoNpc;
import com.garlania.civ.npc.emote.CIVNpcEmotes;
import com.garlania.civ.npc.emote.CIVNpcExpression;
import com.garlania.civ.util.StoryEntityVisibility;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

public final class CIVXiaoYaoAttackEasterEggSetup {

    /**
     * Index i pairs with translation key line_(i + 1). For example, index 0 pairs with
     * xiao_yao_attack_1 and line_1.
     */
    private static final String[] DIALOGUES = {
            id("xiao_yao_attack_1"),
            id("xiao_yao_attack_2"),
            id("xiao_yao_attack_3")
    };
    private static final String CHOICE_KEY = "dialogue.incandescentveritycore.xiao_yao_attack.choice.close";
    /**
     * Maps player UUID to the game time when the next hit is handled again.
     */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();

    private CIVXiaoYaoAttackEasterEggSetup() {
    }

    public static void register() {
        for (int i = 0; i < DIALOGUES.length; i++) {
            String dialogueId = DIALOGUES[i];
            String lineKey = "dialogue.incandescentveritycore.xiao_yao_attack.line_" + (i + 1);
            ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(dialogueId)
                    .npc(DialogueText.translatable("entity.incandescentveritycore.xiao_yao"))
                    .node("start")
                    .say(DialogueText.translatable(lineKey), dialogueId + "_line")
                    .choice("close", DialogueText.translatable(CHOICE_KEY), choice -> choice.close())
                    .build());
        }
    }

    /**
     * Returns false for any NPC other than Xiao Yao, including null, and for ineligible players.
     * Returns true once it counts as handled, and that includes cooldown hits.
     */
    public static boolean tryHandle(ServerPlayer player, CIVNPCEntity npc) {
        if (!(npc instanceof XiaoYaoNpc) || player == null || !player.isAlive() || npc.isInvisibleTo(player)
                || StoryEntityVisibility.shouldHide(npc, player)
                || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return false;
        }

        long now = player.level().getGameTime();
        // A missing entry defaults to 0. A hit at tick 50 blocks further hits through tick 69, and
        // tick 70 proceeds.
        if (COOLDOWNS.getOrDefault(player.getUUID(), 0L) > now) {
            return true;
        }
        COOLDOWNS.put(player.getUUID(), now + 20L);

        // The hurt animation and knockback are applied directly. The knockback comes from the
        // horizontal offset between player and NPC. Refilling health afterward means these hits
        // leave the NPC's health at its maximum.
        npc.hurtTime = 10;
        npc.knockback(0.4, player.getX() - npc.getX(), player.getZ() - npc.getZ());
        npc.setHealth(npc.getMaxHealth());

        // Picks uniformly from the three registered trees.
        String dialogueId = DIALOGUES[ThreadLocalRandom.current().nextInt(DIALOGUES.length)];
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        boolean dialogueStarted = tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, npc, dialogueId, new DialogueContext()) != null;
        if (!dialogueStarted) {
            CIVNpcEmotes.play(player, npc, CIVNpcExpression.ANGRY);
        }
        // The player is damaged whether or not the dialogue started, with the damage attributed to
        // the NPC as a mob attack.
        DamageSource source = npc.damageSources().mobAttack(npc);
        player.hurt(source, 1.0F);
        return true;
    }

    public static void cleanup(UUID playerId) {
        COOLDOWNS.remove(playerId);
    }

    /**
     * Prefixes a path with the mod's namespace to form a dialogue ID.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }
}
