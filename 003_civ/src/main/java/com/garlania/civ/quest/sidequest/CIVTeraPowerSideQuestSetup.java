/*
 * Runs a five-phase side quest in which a professor NPC asks the player for a tera shard, studies
 * it over a waiting period, then hands out rewards. register builds the quest and its four
 * dialogue trees. Choices in those trees call finishIntroduction, submitShard and giveRewards,
 * which check the active phase, change the inventory or player flags, then fire the matching
 * custom objective so the quest moves on. getDialogueId picks a tree from the current phase, while
 * tickPlayer advances the collect and wait phases by polling the inventory and the day-wait timer.
 */
package com.garlania.civ.quest.sidequest;

import com.github.yajatkaul.mega_showdown.components.InventoryStorage;
import com.github.yajatkaul.mega_showdown.components.MegaShowdownDataComponents;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestDayWaitTimer;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVTeraPowerSideQuestSetup {
    /**
     * Each public id is a full "incandescentveritycore:" string built by id(), e.g. QUEST_ID
     * becomes incandescentveritycore:side_tera_power.
     */
    public static final String QUEST_ID = id("side_tera_power");
    public static final String INTRO_DIALOGUE = id("tera_power_intro");
    public static final String SUBMIT_DIALOGUE = id("tera_power_submit");
    public static final String WAITING_DIALOGUE = id("tera_power_waiting");
    public static final String REWARD_DIALOGUE = id("tera_power_reward");

    /**
     * Phase names double as objective paths, and their order here matches the thenGoTo chain in
     * register: talk, collect, submit, wait, reward.
     */
    private static final String TALK_PHASE = "hear_tera_request";
    private static final String COLLECT_PHASE = "collect_tera_shard";
    private static final String SUBMIT_PHASE = "submit_tera_shard";
    private static final String WAIT_PHASE = "wait_tera_research";
    private static final String REWARD_PHASE = "receive_tera_power";

    /**
     * Each objective id reuses its phase name under the incandescentveritycore namespace, e.g.
     * incandescentveritycore:collect_tera_shard. tickPlayer and the dialogue handlers pass it to
     * notifyCustom.
     */
    private static final ResourceLocation TALK_OBJECTIVE = resource(TALK_PHASE);
    private static final ResourceLocation COLLECT_OBJECTIVE = resource(COLLECT_PHASE);
    private static final ResourceLocation SUBMIT_OBJECTIVE = resource(SUBMIT_PHASE);
    private static final ResourceLocation WAIT_OBJECTIVE = resource(WAIT_PHASE);
    private static final ResourceLocation REWARD_OBJECTIVE = resource(REWARD_PHASE);

    /**
     * These come from other namespaces; if one is not in the item registry, giveItem logs an error
     * and gives nothing for it.
     */
    private static final ResourceLocation TERA_POUCH = item("mega_showdown", "tera_pouch_gray");
    private static final ResourceLocation TERA_ORB = item("mega_showdown", "tera_orb");
    private static final ResourceLocation STELLAR_SHARD = item("mega_showdown", "stellar_tera_shard");
    private static final ResourceLocation TERA_BLAST_TM = item("simpletms", "tm_terablast");

    private CIVTeraPowerSideQuestSetup() {
    }

    /**
     * Builds the quest after its dialogue trees. Each phase holds one custom objective with a
     * target of 1, so a single notifyCustom with that objective id completes the phase and
     * thenGoTo moves on. The quest counts as complete when REWARD_PHASE finishes. Only the talk,
     * submit and reward phases carry the professor marker, since collecting and waiting happen
     * away from the NPC.
     */
    public static void register() {
        registerDialogues();
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.tera_power.5dabde731e03"))
                .description(QuestText.translatable("quest.incandescentveritycore.tera_power.693cd81d1124"))
                .requiresQuest(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(REWARD_PHASE)
                .phase(PhaseBuilder.create(TALK_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, TALK_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.tera_power.25596973bae0"))
                        .description(QuestText.translatable("quest.incandescentveritycore.tera_power.ec752bc4095b"))
                        .objective(ObjectiveBuilder.custom(TALK_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.tera_power.45f2366f5e08")))
                        .thenGoTo(COLLECT_PHASE)
                        .markRelatedObject(professorMarker()))
                .phase(PhaseBuilder.create(COLLECT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, COLLECT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.tera_power.78b5d72e4742"))
                        .description(QuestText.translatable("quest.incandescentveritycore.tera_power.a84ffdbfc64d"))
                        .objective(ObjectiveBuilder.custom(COLLECT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.tera_power.f6247093728f")))
                        .thenGoTo(SUBMIT_PHASE))
                .phase(PhaseBuilder.create(SUBMIT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, SUBMIT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.tera_power.06f8a275e7e2"))
                        .description(QuestText.translatable("quest.incandescentveritycore.tera_power.5e4d84172782"))
                        .objective(ObjectiveBuilder.custom(SUBMIT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.tera_power.7ece69949e16")))
                        .thenGoTo(WAIT_PHASE)
                        .markRelatedObject(professorMarker()))
                .phase(PhaseBuilder.create(WAIT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, WAIT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.tera_power.cbe2a9176a96"))
                        .description(QuestText.translatable("quest.incandescentveritycore.tera_power.47aea2386b67"))
                        .objective(ObjectiveBuilder.custom(WAIT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.tera_power.91a7568be841")))
                        .thenGoTo(REWARD_PHASE))
                .phase(PhaseBuilder.create(REWARD_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, REWARD_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.tera_power.f5d96d8099a6"))
                        .description(QuestText.translatable("quest.incandescentveritycore.tera_power.119c18405389"))
                        .objective(ObjectiveBuilder.custom(REWARD_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.tera_power.6ab35ca65858")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("terastallization"))
                        .markRelatedObject(professorMarker()))
                .reward(CIVQuestRewards.item(TERA_ORB, 1))
                .reward(CIVQuestRewards.item(STELLAR_SHARD, 50))
                .reward(CIVQuestRewards.item(TERA_BLAST_TM, 1))
                .build());
    }

    /**
     * Only the intro tree is bound to the professor entity here; the other three trees are reached
     * by id through getDialogueId.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_JINGLI_LAPILAZ_CITY.get(), INTRO_DIALOGUE);
    }

    /**
     * Builds four trees, all spoken by the same professor. Each say pairs the translated line with
     * a second id from dialogue(), e.g. dialogue("intro_1") gives
     * incandescentveritycore:tera_power_intro_1.
     */
    private static void registerDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.jingli"));
        // Both opening choices lead to the same "identity" node, so only their wording differs.
        intro.node("start")
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.intro_1",
                        DialogueText.DialogueArg.playerName()),
                        dialogue("intro_1"))
                .choice("who", DialogueText.translatable("dialogue.incandescentveritycore.tera_power.choice.who"),
                        choice -> choice.goTo("identity"))
                .choice("remember", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.remember"),
                        choice -> choice.goTo("identity"));
        intro.node("identity")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.tera_power.identity"),
                        dialogue("identity"))
                .choice("power", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.what_power"),
                        choice -> choice.goTo("request"));
        intro.node("request")
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.intro_2",
                        DialogueText.DialogueArg.playerName()),
                        dialogue("intro_2"))
                .choice("accept", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.accept.c2a9b8ba73e6"),
                        choice -> choice.goTo("pouch"));
        // The last intro choice runs finishIntroduction and closes; that handler is the only path
        // out of the talk phase.
        intro.node("pouch")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.tera_power.intro_3"),
                        dialogue("intro_3"))
                .choice("receive", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.receive.f5959a6c8cbb"),
                        choice -> choice.addEvents((player, npc) -> finishIntroduction(player)).close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder submit = DialogueTreeBuilder.create(SUBMIT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.jingli"));
        submit.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.tera_power.submit_1"),
                        dialogue("submit_1"))
                .choice("show", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.show.a8bd4cfcbf1e"),
                        choice -> choice.goTo("handover"));
        // The submit choice closes the dialogue even when submitShard finds no shard; in that case
        // the player only gets a chat message and the phase stays put.
        submit.node("handover")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.tera_power.submit_2"),
                        dialogue("submit_2"))
                .choice("submit", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.submit.3865a2139851"),
                        choice -> choice.addEvents((player, npc) -> submitShard(player)).close());
        ArcQuestAPI.registerDialogueTree(submit.build());

        DialogueTreeBuilder waiting = DialogueTreeBuilder.create(WAITING_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.jingli"));
        // The waiting tree has no events, so talking to the professor during the wait never
        // advances the quest.
        waiting.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.tera_power.waiting"),
                        dialogue("waiting"))
                .choice("leave", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.leave.f8e5e81f4ecb"),
                        choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(waiting.build());

        DialogueTreeBuilder reward = DialogueTreeBuilder.create(REWARD_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.jingli"));
        // After the first line, the tree waits 7500 in the delay's units and then jumps to
        // "mass_production" without a player choice.
        reward.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.tera_power.reward_1"),
                        dialogue("reward_1"))
                .delay(7500)
                .autoNext("mass_production");
        // Rewards are handed out only through this choice, by giveRewards.
        reward.node("mass_production")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.tera_power.reward_2"),
                        dialogue("reward_2"))
                .choice("receive", DialogueText.translatable(
                        "dialogue.incandescentveritycore.tera_power.choice.receive_rewards"),
                        choice -> choice.addEvents((player, npc) -> giveRewards(player)).close());
        ArcQuestAPI.registerDialogueTree(reward.build());
    }

    /**
     * Returns false once the quest is completed. Otherwise it returns true if the quest is already
     * active, and only then tries acceptQuest, so an active quest is never accepted a second time.
     * Its result is otherwise whatever acceptQuest reports.
     */
    public static boolean acceptAfterGroundGym(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return quests.isQuestActive(QUEST_ID) || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Checks phases in a fixed order and returns the first match. It returns null during
     * COLLECT_PHASE, when the quest is not active, or when canProgress refuses, so the caller must
     * handle null.
     */
    public static String getDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, TALK_PHASE)) {
            return INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, SUBMIT_PHASE)) {
            return SUBMIT_DIALOGUE;
        }
        if (isPhaseActive(player, WAIT_PHASE)) {
            return WAITING_DIALOGUE;
        }
        if (isPhaseActive(player, REWARD_PHASE)) {
            return REWARD_DIALOGUE;
        }
        return null;
    }

    /**
     * For the collect phase, a shard anywhere, including inside a storage item, fires the
     * objective. For the wait phase, the objective fires on each call once the timer is ready.
     * After the first such call the phase becomes REWARD_PHASE, and the guard below stops further
     * firing.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (isPhaseActive(player, COLLECT_PHASE) && hasTeraShard(player)) {
            QuestEventManager.notifyCustom(player, COLLECT_OBJECTIVE);
        }
        if (!isPhaseActive(player, WAIT_PHASE)) {
            return;
        }

        // The config switch bypasses the timer completely, so the wait ends on the next call after
        // submission.
        if (CIVConfig.isSkipAllTimeLocksEnabled() || CIVQuestDayWaitTimer.isReady(
                player,
                CIVPlayerDataManager.teraResearchReadyGameTime,
                CIVPlayerDataManager.teraResearchReadyDayTime)) {
            // The flag is set only when send returns true. If sending fails, it is tried again on
            // a later call, while the objective still fires now.
            if (!CIVPlayerDataManager.sentTeraResearchReady.get(player)
                    && CIVMineChatDialogs.send(player, CIVMineChatDialogs.Sequence.TERA_RESEARCH_READY)) {
                CIVPlayerDataManager.sentTeraResearchReady.markTrue(player);
            }
            QuestEventManager.notifyCustom(player, WAIT_OBJECTIVE);
        }
    }

    /**
     * Ignores calls outside the talk phase. The receivedTeraPouch flag stays true once set, so the
     * pouch is handed out at most once per player, even if this runs again.
     */
    private static void finishIntroduction(ServerPlayer player) {
        if (!isPhaseActive(player, TALK_PHASE)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedTeraPouch.get(player)) {
            giveItem(player, TERA_POUCH, 1);
            CIVPlayerDataManager.receivedTeraPouch.markTrue(player);
        }
        QuestEventManager.notifyCustom(player, TALK_OBJECTIVE);
    }

    /**
     * The phase guard runs first, so a shard is never taken outside the submit phase. If no shard
     * is found, nothing else happens.
     */
    private static void submitShard(ServerPlayer player) {
        if (!isPhaseActive(player, SUBMIT_PHASE)) {
            return;
        }
        if (!consumeTeraShard(player)) {
            player.displayClientMessage(Component.translatable(
                    "msg.incandescentveritycore.tera_shard_required"), false);
            return;
        }

        // Stores the ready time in the two per-player fields that CIVQuestDayWaitTimer.isReady
        // reads in tickPlayer. It is started before the objective fires, so the wait phase begins
        // with the timer already set.
        CIVQuestDayWaitTimer.start(
                player,
                CIVPlayerDataManager.teraResearchReadyGameTime,
                CIVPlayerDataManager.teraResearchReadyDayTime);
        QuestEventManager.notifyCustom(player, SUBMIT_OBJECTIVE);
    }

    /**
     * The receivedTeraPowerRewards flag keeps the three items from being given twice. The timer
     * fields are cleared on every call that passes the phase guard, and the objective is fired so
     * the quest can complete.
     */
    private static void giveRewards(ServerPlayer player) {
        if (!isPhaseActive(player, REWARD_PHASE)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedTeraPowerRewards.get(player)) {
            giveItem(player, TERA_ORB, 1);
            giveItem(player, STELLAR_SHARD, 50);
            giveItem(player, TERA_BLAST_TM, 1);
            CIVPlayerDataManager.receivedTeraPowerRewards.markTrue(player);
        }
        CIVQuestDayWaitTimer.clear(
                player,
                CIVPlayerDataManager.teraResearchReadyGameTime,
                CIVPlayerDataManager.teraResearchReadyDayTime);
        QuestEventManager.notifyCustom(player, REWARD_OBJECTIVE);
    }

    // Checks the player inventory first, then the contents of any item that stores an inventory (e.g. pouches).
    private static boolean hasTeraShard(ServerPlayer player) {
        if (findInventoryTeraShardSlot(player) >= 0) {
            return true;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack containerStack = player.getInventory().getItem(slot);
            InventoryStorage storage = containerStack.get(MegaShowdownDataComponents.INVENTORY.get());
            if (storage == null) {
                continue;
            }
            SimpleContainer contents = storage.getInventory(player.registryAccess());
            if (findTeraShardSlot(contents) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches in the same order as hasTeraShard: main inventory first, then each storage item by
     * slot index. It removes exactly one shard from the first match it finds and returns false if
     * neither search finds one.
     */
    private static boolean consumeTeraShard(ServerPlayer player) {
        int inventorySlot = findInventoryTeraShardSlot(player);
        if (inventorySlot >= 0) {
            // removeItem with a count of 1 takes one shard off the stack, leaving any rest in
            // place.
            player.getInventory().removeItem(inventorySlot, 1);
            player.getInventory().setChanged();
            return true;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack containerStack = player.getInventory().getItem(slot);
            InventoryStorage storage = containerStack.get(MegaShowdownDataComponents.INVENTORY.get());
            if (storage == null) {
                continue;
            }
            // contents is a working container, so the removal is written back by saving it into a
            // new component value and setting that on the stack.
            SimpleContainer contents = storage.getInventory(player.registryAccess());
            int shardSlot = findTeraShardSlot(contents);
            if (shardSlot >= 0) {
                contents.removeItem(shardSlot, 1);
                containerStack.set(
                        MegaShowdownDataComponents.INVENTORY.get(),
                        storage.save(player.registryAccess(), contents));
                player.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the player's whole inventory container, with the same slot indices that
     * consumeTeraShard removes from.
     */
    private static int findInventoryTeraShardSlot(ServerPlayer player) {
        return findTeraShardSlot(player.getInventory());
    }

    // Any mega_showdown item whose path ends in "_tera_shard" counts.
    private static int findTeraShardSlot(Container container) {
        // Returns the index of the first matching slot, or -1 if none matches. For example,
        // mega_showdown:stellar_tera_shard matches, but mega_showdown:tera_orb does not; empty
        // slots never match because their item is not in that namespace.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if ("mega_showdown".equals(key.getNamespace()) && key.getPath().endsWith("_tera_shard")) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * canProgress is checked first, so a quest that is blocked there reads as having no active
     * phase. A missing runtime entry also gives false.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * An unknown id resolves to Items.AIR, which is logged and skipped. If addItem cannot fit
     * everything, whatever remains in the stack is dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[TeraPower] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * The marker points at the professor's stored position in the Lapilaz City dimension. A new
     * MarkSpec is built for each phase that uses it.
     */
    private static MarkSpec professorMarker() {
        return MarkSpec.of("marker.incandescentveritycore.tera_power.jingli",
                new MarkableObject.DimensionPos(
                        CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        WorldUtils.profJingliLapilazCity.getX(),
                        WorldUtils.profJingliLapilazCity.getY(),
                        WorldUtils.profJingliLapilazCity.getZ()));
    }

    /**
     * Also backs resource(), so it builds any namespaced id, not only item ids.
     */
    private static ResourceLocation item(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    private static ResourceLocation resource(String path) {
        return item("incandescentveritycore", path);
    }

    /**
     * Gives the plain-string form of the namespaced id, for APIs that take quest or dialogue ids
     * as strings.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Prefixes "tera_power_", e.g. "reward_2" becomes incandescentveritycore:tera_power_reward_2.
     */
    private static String dialogue(String path) {
        return id("tera_power_" + path);
    }
}
