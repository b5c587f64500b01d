/*
 * Registers the legendary-commission quest line with the ArcQuest API and runs its server-side
 * story logic. register builds three kinds of content: an opening quest gated on the ground gym
 * chapter, one quest per catalog chain (scripted chains through CIVLegendaryQuestContent, the rest
 * as generic phase chains) and every dialogue tree. The dialogue choice events call back into the
 * purchase, report and phase-completion helpers here. Each story step first checks that the player
 * tracks the chain and is in the named phase, and only then gives items, takes CobbleDollars or
 * force-completes that phase. The Mewtwo encounter is a small state machine shared through the
 * PENDING_MEWTWO_BATTLES map and the legendaryMewtwoBattleActive player flag, and quest events pay
 * one-time rewards guarded by claimOnce tokens.
 */
package com.garlania.civ.quest.legendary;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import com.garlania.civ.network.LegendaryQuestPanelPacket;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVCobbleDollarsReward;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.minechat.CIVMineChatStoryTriggers;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.civ.worldgen.CIVJirachiDreamDeployment;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestCompletedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseActivatedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseCompletedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Quest chain setup for the legendary trainer-association system.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryQuestSetup {
    /**
     * Namespaced ids of the opening quest and of every dialogue tree this class registers. The
     * getXDialogueId lookups return these so NPC code can open the matching tree. Each id is built
     * by id as incandescentveritycore:<path>, so OPENING_QUEST_ID is
     * incandescentveritycore:open_legendary_path.
     */
    public static final String OPENING_QUEST_ID = id("open_legendary_path");
    public static final String OPENING_DIALOGUE = id("legendary_path_opening");
    public static final String BOARD_DIALOGUE = id("legendary_path_board");
    public static final String MEW_BRIEFING_DIALOGUE = id("legendary_mew_briefing");
    public static final String MANAPHY_BRIEFING_DIALOGUE = id("legendary_manaphy_briefing");
    public static final String MANAPHY_REPORT_DIALOGUE = id("legendary_manaphy_report");
    public static final String BIRDS_BRIEFING_DIALOGUE = id("legendary_birds_briefing");
    public static final String BIRDS_REPORT_DIALOGUE = id("legendary_birds_report");
    public static final String REGIS_BRIEFING_DIALOGUE = id("legendary_regis_briefing");
    public static final String WEATHER_BRIEFING_DIALOGUE = id("legendary_weather_briefing");
    public static final String JINGLI_URNS_DIALOGUE = id("legendary_jingli_urns");
    public static final String SIMON_SCRAP_DIALOGUE = id("legendary_simon_scrap");
    public static final String SIMON_TABLETS_DIALOGUE = id("legendary_simon_tablets");
    public static final String CELEBI_JOY_INTRO_DIALOGUE = id("legendary_celebi_joy_intro");
    public static final String CELEBI_JOY_RETURN_DIALOGUE = id("legendary_celebi_joy_return");
    public static final String CELEBI_JOY_MISSING_DIALOGUE = id("legendary_celebi_joy_missing");
    public static final String MEWTWO_RESCUE_DIALOGUE = id("legendary_mewtwo_rescue");
    public static final String MEWTWO_DEBRIEF_DIALOGUE = id("legendary_mewtwo_debrief");

    /**
     * CobbleDollar costs taken by charge for the map and urn purchases. The buy_map and buy_urns
     * choice texts in addTranslations state the same 50,000 and 60,000 amounts as fixed text, so
     * changing a price here also means changing those strings.
     */
    private static final int MEW_MAP_PRICE = 50_000;
    private static final int BIRD_URNS_PRICE = 60_000;
    /**
     * Per-thread flag that is true only while acceptFromLegendaryPanel is inside acceptQuest. Code
     * reached from within that call on the same thread can therefore ask
     * isPanelAcceptanceInProgress whether the acceptance came from the commission panel. Every
     * thread starts with false.
     */
    private static final ThreadLocal<Boolean> PANEL_ACCEPTANCE = ThreadLocal.withInitial(() -> false);
    /**
     * Maps a player's UUID to the UUID of the Celebi showcase entity that showCelebi spawned for
     * them. There is at most one entry per player, because a new spawn first discards the old
     * showcase, and the entry is removed before its entity is discarded.
     */
    private static final Map<UUID, UUID> LEGENDARY_SHOWCASES = new ConcurrentHashMap<>();
    /**
     * Mewtwo encounters that have been spawned but whose battle has not started yet, keyed by
     * player UUID. Entries are updated with remove(key, value) and replace(key, old, new), which
     * only act while the stored record still equals the one read earlier, so a change made in
     * between is not overwritten.
     */
    private static final Map<UUID, PendingMewtwoBattle> PENDING_MEWTWO_BATTLES = new ConcurrentHashMap<>();
    /**
     * Countdown values for PendingMewtwoBattle. A fresh encounter starts at 2 and tries to start
     * the battle once the count has dropped to 1. A blocked or failed attempt resets the count to
     * 10. Both are traced in tickPendingMewtwoBattle.
     */
    private static final int MEWTWO_BATTLE_START_DELAY_TICKS = 2;
    private static final int MEWTWO_BATTLE_RETRY_DELAY_TICKS = 10;
    /**
     * The opening quest's only phase. isOpeningQuestActive tests it, and because the quest names
     * it as its SPECIFIC_PHASE completion target, completing this phase completes the whole
     * opening quest.
     */
    private static final String VISIT_ASSOCIATION_PHASE = "visit_association";
    /**
     * Custom objective of the visit phase, required once. Nothing here increments it;
     * finishIntroductionAndOpen force-completes the phase instead.
     */
    private static final ResourceLocation VISIT_ASSOCIATION_OBJECTIVE = resource("legendary_path_visit_association");

    /**
     * Holds only static members and event handlers, so no instances are made.
     */
    private CIVLegendaryQuestSetup() {
    }

    /**
     * Must run before any of these quests or dialogues are looked up. The opening quest goes
     * first, then one quest per catalog chain in catalog order, then every dialogue tree. The
     * chain's list index is passed on so generic quests sort after the opening quest. A chain
     * flagged scripted gets its full content from CIVLegendaryQuestContent; every other chain gets
     * a sequence of pending phases from registerPlaceholderChainQuest.
     */
    public static void register() {
        registerOpeningQuest();
        for (int i = 0; i < CIVLegendaryQuestCatalog.chains().size(); i++) {
            var chain = CIVLegendaryQuestCatalog.chains().get(i);
            if (chain.scripted()) {
                CIVLegendaryQuestContent.registerQuest(chain, i);
            } else {
                registerPlaceholderChainQuest(chain, i);
            }
        }
        registerDialogues();
        CIVCoreMod.LOGGER.info("[LegendaryPath] Registered opening quest and {} chain commissions",
                CIVLegendaryQuestCatalog.chains().size());
    }

    /**
     * Builds the gate quest for the whole legendary path. It can only start after the ground gym
     * chapter quest and has a single phase holding one custom objective of count 1. The phase
     * marks the trainer-association receptionist as its related object, and the receptionist's
     * opening dialogue is what force-completes that phase and thereby the quest.
     */
    private static void registerOpeningQuest() {
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(OPENING_QUEST_ID)
                .category(QuestCategory.ARCHON)
                .themeColor(ChatFormatting.WHITE)
                .sortOrder(0)
                .icon(Items.NETHER_STAR)
                .displayName(QuestText.translatable("quest.incandescentveritycore.legendary_path.open.title"))
                .description(QuestText.translatable(
                        "quest.incandescentveritycore.legendary_path.open.description"))
                .requiresQuest(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(VISIT_ASSOCIATION_PHASE)
                .phase(PhaseBuilder.create(VISIT_ASSOCIATION_PHASE)
                        .historyImage(CIVQuestHistoryImages.legendary(
                                OPENING_QUEST_ID, VISIT_ASSOCIATION_PHASE))
                        .displayName(QuestText.translatable(
                                "quest.incandescentveritycore.legendary_path.open.phase"))
                        .description(QuestText.translatable(
                                "quest.incandescentveritycore.legendary_path.open.phase_description"))
                        .objective(ObjectiveBuilder.custom(
                                        VISIT_ASSOCIATION_OBJECTIVE, 1)
                                .display(QuestText.translatable(
                                        "quest.incandescentveritycore.legendary_path.open.objective")))
                        .markRelatedObject(CIVTrainerAssociationSideQuestSetup.receptionistMarker()))
                .build());
    }

    /**
     * Builds a repeatable quest for a chain without scripted content. It requires the opening
     * quest, sorts at index + 10 (catalog index 0 gives 10, after the opening quest's 0) and
     * completes only when all of its phases do. A chain with one entry is titled with that entry's
     * own quest title. A longer chain uses the chain title, formatted with the primary entry's
     * name and the portrait count.
     */
    private static void registerPlaceholderChainQuest(CIVLegendaryQuestCatalog.Chain chain, int index) {
        QuestBuilder quest = CIVQuestBuilder.create(chain.questId())
                .category(QuestCategory.ARCHON)
                .themeColor(ChatFormatting.WHITE)
                .sortOrder(index + 10)
                .icon(Items.NETHER_STAR)
                .repeatable()
                .requiresQuest(OPENING_QUEST_ID)
                .completionPolicy(QuestCompletionPolicy.ALL)
                .displayName(chain.entries().size() == 1
                        ? QuestText.translatable(chain.primaryEntry().questTitleKey())
                        : QuestText.component(Component.translatable(
                        "quest.incandescentveritycore.legendary.chain.title",
                        Component.translatable(chain.primaryEntry().nameKey()),
                        chain.portraitCount())))
                .description(QuestText.component(Component.translatable(
                        "quest.incandescentveritycore.legendary.chain.description",
                        chain.portraitCount())));
        // One phase per catalog entry, in entry order. Each phase shows the entry's name and holds
        // one custom objective of count 1 whose id comes from the chain id and the entry path. For
        // example, chain id chain_3 with entry path p gives
        // incandescentveritycore:legendary_chain_3_p_pending.
        for (int phaseIndex = 0; phaseIndex < chain.entries().size(); phaseIndex++) {
            var entry = chain.entries().get(phaseIndex);
            PhaseBuilder phase = PhaseBuilder.create(entry.phaseId())
                    .displayName(QuestText.component(Component.translatable(
                            "quest.incandescentveritycore.legendary.chain.phase",
                            Component.translatable(entry.nameKey()))))
                    .description(QuestText.component(Component.translatable(
                            "quest.incandescentveritycore.legendary.chain.phase_description",
                            Component.translatable(entry.nameKey()))))
                    .objective(ObjectiveBuilder.custom(resource(
                            "legendary_" + chain.id() + "_" + entry.path() + "_pending"), 1)
                            .display(QuestText.component(Component.translatable(
                                    "quest.incandescentveritycore.legendary.chain.objective",
                                    Component.translatable(entry.nameKey())))));
            // Links each phase to the next entry's phase so the chain advances in order; the last
            // phase gets no successor. For entries A, B and C the links are A to B and B to C, and
            // C ends the sequence.
            if (phaseIndex + 1 < chain.entries().size()) {
                phase.thenGoTo(chain.entries().get(phaseIndex + 1).phaseId());
            }
            quest.phase(phase);
        }
        ArcQuestAPI.registerQuest(quest.build());
    }

    /**
     * Builds every dialogue tree spoken by the legendary-path NPCs. The receptionist has two entry
     * trees. The opening tree's view choice completes the opening quest and opens the panel. The
     * board tree, for later visits, only opens the panel. Each choice event receives the player
     * and the NPC entity and runs before the choice closes the dialogue or jumps to another node.
     * Trees owned by CIVLegendaryHoennCrisis are registered last.
     */
    private static void registerDialogues() {
        DialogueTreeBuilder opening = DialogueTreeBuilder.create(OPENING_DIALOGUE).npc(receptionistSpeaker());
        opening.node("welcome").say(tr("welcome"), dialogueId("opening/welcome"))
                .choice("about", tr("choice.about"), choice -> choice.goTo("explain"))
                .choice("later", tr("choice.later"), choice -> choice.close());
        // The playerName argument fills the %s placeholder in the explanation text. Choosing view
        // calls finishIntroductionAndOpen, which returns early unless the opening phase is still
        // active, so choosing it again later cannot complete anything twice.
        opening.node("explain")
                .say(tr("explanation", DialogueText.DialogueArg.playerName()), dialogueId("opening/explanation"))
                .choice("view", tr("choice.view"),
                        choice -> choice.addEvents((player, npc) -> finishIntroductionAndOpen(player)).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(opening.build());

        DialogueTreeBuilder board = DialogueTreeBuilder.create(BOARD_DIALOGUE).npc(receptionistSpeaker());
        // Reuses the opening tree's welcome text key but has its own voice id. The view choice
        // goes through openPanel, which still checks panel access itself.
        board.node("welcome").say(tr("welcome"), dialogueId("board/welcome"))
                .choice("view", tr("choice.view"),
                        choice -> choice.addEvents((player, npc) -> openPanel(player)).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(board.build());
        // The commission trees below are picked per player by getReceptionistDialogueId and the
        // other getXDialogueId methods, according to the phase the player is tracking.
        registerMewBriefingDialogue();
        registerManaphyDialogues();
        registerBirdDialogues();
        registerRegisBriefingDialogue();
        registerWeatherBriefingDialogue();
        registerJingliUrnsDialogue();
        registerSimonDialogues();
        registerCelebiJoyDialogues();
        registerMewtwoDialogues();
        CIVLegendaryHoennCrisis.registerDialogues();
    }

    /**
     * A single-node offer. Buying calls purchaseMewMap, which checks the phase and the funds
     * itself. A player without enough money only sees the insufficient-funds message, and the
     * purchase_map phase stays active for another try.
     */
    private static void registerMewBriefingDialogue() {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(MEW_BRIEFING_DIALOGUE).npc(receptionistSpeaker());
        tree.node("offer").say(tr("commission.mew.offer"), dialogueId("commission/mew/offer"))
                .choice("buy", tr("commission.choice.buy_map"),
                        choice -> choice.addEvents((player, npc) -> purchaseMewMap(player)).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * The alert node advances on its own after a delay sized from the Chinese text of the alert
     * line (see delayFor). The request node then offers acceptance, which completes
     * accept_ocean_investigation of chain_1. The report tree's single choice hands over to
     * finishManaphyReport.
     */
    private static void registerManaphyDialogues() {
        DialogueTreeBuilder briefing = DialogueTreeBuilder.create(MANAPHY_BRIEFING_DIALOGUE).npc(receptionistSpeaker());
        briefing.node("alert")
                .say(tr("commission.manaphy.alert", DialogueText.DialogueArg.playerName()),
                        dialogueId("commission/manaphy/alert"))
                .delay(delayFor("最近海中发生了异变。据调查，根源来自海底神殿。"))
                .autoNext("request");
        briefing.node("request").say(tr("commission.manaphy.request"), dialogueId("commission/manaphy/request"))
                .choice("accept", tr("commission.choice.accept"),
                        choice -> choice.addEvents((player, npc) ->
                                completeTrackedPhase(player, "chain_1", "accept_ocean_investigation")).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(briefing.build());

        // Rewards for this report are paid by finishManaphyReport at most once per player, through
        // claimOnce, even when chain_1 is accepted again and reported a second time.
        DialogueTreeBuilder report = DialogueTreeBuilder.create(MANAPHY_REPORT_DIALOGUE).npc(receptionistSpeaker());
        report.node("report").say(tr("commission.manaphy.report"), dialogueId("commission/manaphy/report"))
                .choice("submit", tr("commission.choice.submit_report"),
                        choice -> choice.addEvents((player, npc) -> finishManaphyReport(player)).close());
        ArcQuestAPI.registerDialogueTree(report.build());
    }

    /**
     * Three nodes are chained by autoNext, and each waits for a delay computed from its Chinese
     * line. They end in the urn offer, which purchaseBirdUrns charges at BIRD_URNS_PRICE.
     */
    private static void registerBirdDialogues() {
        DialogueTreeBuilder briefing = DialogueTreeBuilder.create(BIRDS_BRIEFING_DIALOGUE).npc(receptionistSpeaker());
        briefing.node("found").say(tr("commission.birds.found"), dialogueId("commission/birds/found"))
                .delay(delayFor("有几位冒险者在古遗迹中挖出了三件古董，协会完成鉴定后买下了它们。"))
                .autoNext("unknown");
        briefing.node("unknown").say(tr("commission.birds.unknown"), dialogueId("commission/birds/unknown"))
                .delay(delayFor("经过研究，这三件古董似乎并不是普通的装饰品，但我们仍未找出使用方法。"))
                .autoNext("offer");
        briefing.node("offer").say(tr("commission.birds.offer"), dialogueId("commission/birds/offer"))
                .choice("buy", tr("commission.choice.buy_urns"),
                        choice -> choice.addEvents((player, npc) -> purchaseBirdUrns(player)).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(briefing.build());

        // Submitting calls finishBirdReport, which pays its reward once through claimOnce and then
        // completes report_birds.
        DialogueTreeBuilder report = DialogueTreeBuilder.create(BIRDS_REPORT_DIALOGUE).npc(receptionistSpeaker());
        report.node("report").say(tr("commission.birds.report"), dialogueId("commission/birds/report"))
                .choice("submit", tr("commission.choice.submit_report"),
                        choice -> choice.addEvents((player, npc) -> finishBirdReport(player)).close());
        ArcQuestAPI.registerDialogueTree(report.build());
    }

    /**
     * Accepting hands over the golem scrap through acceptRegisCommission, which gives the item and
     * completes receive_golem_scrap of chain_4 in one step, without any charge.
     */
    private static void registerRegisBriefingDialogue() {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(REGIS_BRIEFING_DIALOGUE).npc(receptionistSpeaker());
        tree.node("scrap").say(tr("commission.regis.scrap"), dialogueId("commission/regis/scrap"))
                .delay(delayFor("训练师，协会最近收到了一份古代残骸。岩石道馆主籽岷似乎对它颇有研究。"))
                .autoNext("request");
        tree.node("request").say(tr("commission.regis.request"), dialogueId("commission/regis/request"))
                .choice("accept", tr("commission.choice.accept"),
                        choice -> choice.addEvents((player, npc) -> acceptRegisCommission(player)).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Same pattern as the ocean briefing: a timed alert, then a request whose accept choice
     * completes accept_weather_investigation of chain_5.
     */
    private static void registerWeatherBriefingDialogue() {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(WEATHER_BRIEFING_DIALOGUE).npc(receptionistSpeaker());
        tree.node("weather")
                .say(tr("commission.weather.alert", DialogueText.DialogueArg.playerName()),
                        dialogueId("commission/weather/alert"))
                .delay(delayFor("最近天象十分异常。我们的线人传来消息，水舰队和火岩队似乎不太安分。"))
                .autoNext("request");
        tree.node("request").say(tr("commission.weather.request"), dialogueId("commission/weather/request"))
                .choice("accept", tr("commission.choice.accept"),
                        choice -> choice.addEvents((player, npc) ->
                                completeTrackedPhase(player, "chain_5", "accept_weather_investigation")).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Spoken by the jingli speaker. The first node waits a fixed 1400 instead of a delayFor value.
     * The understand choice completes consult_jingli of chain_2, which also stops
     * getJingliDialogueId from offering this tree.
     */
    private static void registerJingliUrnsDialogue() {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(JINGLI_URNS_DIALOGUE).npc(jingliSpeaker());
        tree.node("hmm").say(tr("commission.birds.jingli.hmm"), dialogueId("commission/birds/jingli/hmm"))
                .delay(1400).autoNext("sense");
        tree.node("sense").say(tr("commission.birds.jingli.sense"), dialogueId("commission/birds/jingli/sense"))
                .delay(delayFor("我能感受到这三个瓮，似乎与传说中的三神鸟有关。"))
                .autoNext("charge");
        tree.node("charge").say(tr("commission.birds.jingli.charge"), dialogueId("commission/birds/jingli/charge"))
                .choice("understand", tr("commission.choice.understand"),
                        choice -> choice.addEvents((player, npc) -> completeTrackedPhase(player, "chain_2", "consult_jingli"))
                                .close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Two trees for the rock gym leader speaker. The scrap tree completes consult_simon of
     * chain_4. The tablets tree, picked by getSimonDialogueId while return_tablets is active, ends
     * through finishSimonTablets.
     */
    private static void registerSimonDialogues() {
        DialogueTreeBuilder scrap = DialogueTreeBuilder.create(SIMON_SCRAP_DIALOGUE).npc(simonSpeaker());
        scrap.node("welcome")
                .say(tr("commission.regis.simon.welcome", DialogueText.DialogueArg.playerName()),
                        dialogueId("commission/regis/simon/welcome"))
                .choice("show", tr("commission.regis.simon.show_scrap"), choice -> choice.goTo("recipe"));
        scrap.node("recipe").say(tr("commission.regis.simon.recipe"), dialogueId("commission/regis/simon/recipe"))
                .delay(delayFor("嗯……我在一本古老的配方书上见过。用古代残骸能制作五种属性的魔像钥匙——这可是真男人的收藏！"))
                .autoNext("temple");
        scrap.node("temple").say(tr("commission.regis.simon.temple"), dialogueId("commission/regis/simon/temple"))
                .choice("understand", tr("commission.choice.understand"),
                        choice -> choice.addEvents((player, npc) -> completeTrackedPhase(player, "chain_4", "consult_simon"))
                                .close());
        ArcQuestAPI.registerDialogueTree(scrap.build());

        DialogueTreeBuilder tablets = DialogueTreeBuilder.create(SIMON_TABLETS_DIALOGUE).npc(simonSpeaker());
        tablets.node("inspect").say(tr("commission.regis.simon.inspect"), dialogueId("commission/regis/simon/inspect"))
                .delay(delayFor("我看看……石板上的文字说，五块石板能合成巨人钥匙。这就像锻造我的神镐一样讲究！"))
                .autoNext("regigigas");
        tablets.node("regigigas")
                .say(tr("commission.regis.simon.regigigas"), dialogueId("commission/regis/simon/regigigas"))
                .choice("understand", tr("commission.choice.understand"),
                        choice -> choice.addEvents((player, npc) -> finishSimonTablets(player)).close());
        ArcQuestAPI.registerDialogueTree(tablets.build());
    }

    /**
     * The intro tree gives the GS ball on the take choice and then keeps talking. receiveGsBall
     * therefore completes meet_nurse_joy before the remaining nodes play. The received node
     * switches the speaker to the narrator and waits a fixed 2000 before the closing promise node.
     */
    private static void registerCelebiJoyDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(CELEBI_JOY_INTRO_DIALOGUE).npc(nurseJoySpeaker());
        intro.node("welcome").say(tr("commission.celebi.joy.welcome"), dialogueId("commission/celebi/joy/welcome"))
                .choice("ask", tr("commission.celebi.joy.ask"), choice -> choice.goTo("ball"));
        intro.node("ball").say(tr("commission.celebi.joy.ball"), dialogueId("commission/celebi/joy/ball"))
                .delay(delayFor("我收拾家里的老宅子时，找到了一个看起来很旧的精灵球。"))
                .autoNext("legend");
        intro.node("legend").say(tr("commission.celebi.joy.legend"), dialogueId("commission/celebi/joy/legend"))
                .delay(delayFor("家里的长辈说，这个精灵球和传说中的幻之宝可梦时拉比有关。"))
                .autoNext("offer");
        intro.node("offer").say(tr("commission.celebi.joy.offer"), dialogueId("commission/celebi/joy/offer"))
                .choice("take", tr("commission.celebi.joy.take"),
                        choice -> choice.addEvents((player, npc) -> receiveGsBall(player)).goTo("tease"));
        intro.node("tease").say(tr("commission.celebi.joy.tease"), dialogueId("commission/celebi/joy/tease"))
                .delay(delayFor("真是的……我还以为你成为冠军之后会成熟一些，没想到还是老样子！"))
                .autoNext("received");
        intro.node("received").speaker(narrator())
                .say(tr("commission.celebi.joy.received"), dialogueId("commission/celebi/joy/received"))
                .delay(2000).autoNext("promise");
        intro.node("promise").say(tr("commission.celebi.joy.promise"), dialogueId("commission/celebi/joy/promise"))
                .choice("leave", tr("commission.choice.understand"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // The show choice calls showCelebi, which spawns a display Celebi beside the nurse. That
        // entity lives until this dialogue ends, when onLegendaryDialogueEnded discards it. The
        // finish choice completes show_celebi of solo_celebi.
        DialogueTreeBuilder returned = DialogueTreeBuilder.create(CELEBI_JOY_RETURN_DIALOGUE).npc(nurseJoySpeaker());
        returned.node("welcome")
                .say(tr("commission.celebi.return.welcome", DialogueText.DialogueArg.playerName()),
                        dialogueId("commission/celebi/return/welcome"))
                .choice("show", tr("commission.celebi.return.show"),
                        choice -> choice.addEvents(CIVLegendaryQuestSetup::showCelebi).goTo("adorable"));
        returned.node("adorable")
                .say(tr("commission.celebi.return.adorable"), dialogueId("commission/celebi/return/adorable"))
                .delay(delayFor("好可爱！原来这就是传说中的幻之宝可梦啊！"))
                .autoNext("thanks");
        returned.node("thanks")
                .say(tr("commission.celebi.return.thanks"), dialogueId("commission/celebi/return/thanks"))
                .choice("finish", tr("commission.choice.thank_you"),
                        choice -> choice.addEvents((player, npc) ->
                                completeTrackedPhase(player, "solo_celebi", "show_celebi")).close());
        ArcQuestAPI.registerDialogueTree(returned.build());

        // Chosen by getNurseJoyDialogueId when the player is in show_celebi without a Celebi in
        // the party. It only closes, so the phase stays open until the player comes back with one.
        DialogueTreeBuilder missing = DialogueTreeBuilder.create(CELEBI_JOY_MISSING_DIALOGUE).npc(nurseJoySpeaker());
        missing.node("missing")
                .say(tr("commission.celebi.return.missing"), dialogueId("commission/celebi/return/missing"))
                .choice("leave", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(missing.build());
    }

    /**
     * The rescue tree's fight choice runs startMewtwoBattle, which checks its own conditions and
     * may do nothing. Choosing later just closes, and getActorDialogueId keeps offering this tree
     * while reach_cloning_lab or resolve_mewtwo is active. The debrief tree walks through several
     * nodes, and its final choice completes debrief_professor.
     */
    private static void registerMewtwoDialogues() {
        DialogueTreeBuilder rescue = DialogueTreeBuilder.create(MEWTWO_RESCUE_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.prof_larchmont"));
        rescue.node("rescue")
                .say(tr("commission.mewtwo.rescue", DialogueText.DialogueArg.playerName()),
                        dialogueId("commission/mewtwo/rescue"))
                .choice("fight", tr("commission.mewtwo.choice.fight"),
                        choice -> choice.addEvents(CIVLegendaryQuestSetup::startMewtwoBattle).close())
                .choice("later", tr("commission.mewtwo.choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(rescue.build());

        DialogueTreeBuilder debrief = DialogueTreeBuilder.create(MEWTWO_DEBRIEF_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.prof_larchmont"));
        debrief.node("safe").say(tr("commission.mewtwo.safe"), dialogueId("commission/mewtwo/safe"))
                .choice("why", tr("commission.mewtwo.choice.why"), choice -> choice.goTo("clone"));
        debrief.node("clone").say(tr("commission.mewtwo.clone"), dialogueId("commission/mewtwo/clone"))
                .delay(delayFor("我想着用你给我的梦幻毛发克隆一只梦幻，结果好像出了点意外……"))
                .autoNext("result");
        debrief.node("result").say(tr("commission.mewtwo.result"), dialogueId("commission/mewtwo/result"))
                .choice("stare", tr("commission.mewtwo.choice.stare"), choice -> choice.goTo("armor"));
        debrief.node("armor").say(tr("commission.mewtwo.armor"), dialogueId("commission/mewtwo/armor"))
                .choice("unused", tr("commission.mewtwo.choice.unused"), choice -> choice.goTo("forgot"));
        debrief.node("forgot").say(tr("commission.mewtwo.forgot"), dialogueId("commission/mewtwo/forgot"))
                .delay(delayFor("我忘记带宝可梦在身上了……根本控制不住祂啊！"))
                .autoNext("human");
        debrief.node("human").say(tr("commission.mewtwo.human"), dialogueId("commission/mewtwo/human"))
                .delay(delayFor("我作为人类怎么可能打得过宝可梦，而且还是神兽！"))
                .autoNext("monster");
        debrief.node("monster").say(tr("commission.mewtwo.monster"), dialogueId("commission/mewtwo/monster"))
                .choice("finish", tr("commission.choice.understand"),
                        choice -> choice.addEvents((player, npc) ->
                                completeTrackedPhase(player, "solo_mewtwo", "debrief_professor")).close());
        ArcQuestAPI.registerDialogueTree(debrief.build());
    }

    /**
     * Starts the opening quest for a player who has it neither active nor completed. Because of
     * the && chain, acceptQuest is not called when either check fails. Returns true only when this
     * call accepted the quest, so calling it again for the same player does not restart it.
     */
    public static boolean unlockAfterFifthGym(ServerPlayer player) {
        var quests = ArcQuestPlayerManager.getOrCreate(player);
        return !quests.isQuestActive(OPENING_QUEST_ID)
                && !quests.isQuestCompleted(OPENING_QUEST_ID)
                && QuestProgressHandler.acceptQuest(player, OPENING_QUEST_ID);
    }

    /**
     * A null runtime, meaning the opening quest is not active, gives false, as does an active
     * quest whose visit phase is not the active one.
     */
    public static boolean isOpeningQuestActive(ServerPlayer player) {
        var runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(OPENING_QUEST_ID);
        return runtime != null && runtime.isPhaseActive(VISIT_ASSOCIATION_PHASE);
    }

    /**
     * Requires creative mode or a completed opening quest; merely having the quest active is not
     * enough. That is why finishIntroductionAndOpen completes the phase before it calls openPanel.
     */
    public static boolean hasPanelAccess(ServerPlayer player) {
        return player.isCreative() || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(OPENING_QUEST_ID);
    }

    /**
     * Walks the catalog in order and returns a briefing or report tree for the first chain that is
     * available, tracked and active, and whose runtime is in one of the listed phases. Returns
     * null when no such chain exists, so the receptionist falls back to other dialogue. If two
     * tracked chains both qualify, the one listed earlier in the catalog wins.
     */
    public static String getReceptionistDialogueId(ServerPlayer player) {
        for (var chain : CIVLegendaryQuestCatalog.chains()) {
            if (!chain.available() || !CIVQuestTracking.isTracked(player, chain.questId())) continue;
            var runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(chain.questId());
            if (runtime == null) continue;
            if (runtime.isPhaseActive("purchase_map")) return MEW_BRIEFING_DIALOGUE;
            if (runtime.isPhaseActive("accept_ocean_investigation")) return MANAPHY_BRIEFING_DIALOGUE;
            if (runtime.isPhaseActive("report_manaphy")) return MANAPHY_REPORT_DIALOGUE;
            if (runtime.isPhaseActive("buy_urns")) return BIRDS_BRIEFING_DIALOGUE;
            if (runtime.isPhaseActive("report_birds")) return BIRDS_REPORT_DIALOGUE;
            if (runtime.isPhaseActive("receive_golem_scrap")) return REGIS_BRIEFING_DIALOGUE;
            if (runtime.isPhaseActive("accept_weather_investigation")) return WEATHER_BRIEFING_DIALOGUE;
        }
        return null;
    }

    /**
     * Null outside consult_jingli of chain_2, including when chain_2 is active but not tracked.
     */
    public static String getJingliDialogueId(ServerPlayer player) {
        return isTrackedPhase(player, "chain_2", "consult_jingli") ? JINGLI_URNS_DIALOGUE : null;
    }

    /**
     * consult_simon is tested before return_tablets; at most one of them can be the active phase
     * at a time.
     */
    public static String getSimonDialogueId(ServerPlayer player) {
        if (isTrackedPhase(player, "chain_4", "consult_simon")) return SIMON_SCRAP_DIALOGUE;
        if (isTrackedPhase(player, "chain_4", "return_tablets")) return SIMON_TABLETS_DIALOGUE;
        return null;
    }

    /**
     * The intro tree is offered in meet_nurse_joy. In show_celebi the party decides: with a Celebi
     * the return tree, without one the missing tree. Any other state gives null.
     */
    public static String getNurseJoyDialogueId(ServerPlayer player) {
        if (isTrackedPhase(player, "solo_celebi", "meet_nurse_joy")) {
            return CELEBI_JOY_INTRO_DIALOGUE;
        }
        if (isTrackedPhase(player, "solo_celebi", "show_celebi")) {
            return partyContains(player, "celebi")
                    ? CELEBI_JOY_RETURN_DIALOGUE : CELEBI_JOY_MISSING_DIALOGUE;
        }
        return null;
    }

    /**
     * Every role other than the Mewtwo professor is answered by CIVLegendaryHoennCrisis. The
     * professor offers the rescue tree during the approach and resolve phases, the debrief tree in
     * debrief_professor, and nothing otherwise.
     */
    public static String getActorDialogueId(ServerPlayer player, LegendaryStoryActorRole role) {
        if (role != LegendaryStoryActorRole.MEWTWO_PROFESSOR) {
            return CIVLegendaryHoennCrisis.getActorDialogueId(player, role);
        }
        if (isTrackedPhase(player, "solo_mewtwo", "reach_cloning_lab")
                || isTrackedPhase(player, "solo_mewtwo", "resolve_mewtwo")) {
            return MEWTWO_RESCUE_DIALOGUE;
        }
        return isTrackedPhase(player, "solo_mewtwo", "debrief_professor")
                ? MEWTWO_DEBRIEF_DIALOGUE : null;
    }

    /**
     * Runs from the rescue dialogue. It proceeds only if the player is in reach_cloning_lab or
     * resolve_mewtwo, stands in the research institute dimension, is not in a battle, has no
     * pending encounter and has a team that passes StoryTrainerUtils' eligibility check. Any
     * failed check returns without side effects. tickPendingMewtwoBattle keeps the spawned
     * encounter only while resolve_mewtwo is active.
     */
    private static void startMewtwoBattle(ServerPlayer player, Entity npc) {
        boolean firstEncounter = isTrackedPhase(player, "solo_mewtwo", "reach_cloning_lab");
        if (!firstEncounter && !isTrackedPhase(player, "solo_mewtwo", "resolve_mewtwo")) return;
        if (!player.level().dimension().equals(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY)) return;
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_MEWTWO_BATTLES.containsKey(player.getUUID())) return;
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) return;

        // Completed before spawning, only on the first encounter. A later call during
        // resolve_mewtwo, after a flee or a loss, skips this and simply spawns a new encounter.
        if (firstEncounter) {
            completeTrackedPhase(player, "solo_mewtwo", "reach_cloning_lab");
        }

        // The spawn point lies on the horizontal line from the scene center toward the player.
        // Example: center (0.5, 64, 0.5) and player at (8.5, 67, 0.5) give the vector (8, 0, 0),
        // which normalizes to (1, 0, 0), so Mewtwo appears at (4.5, 64, 0.5), between the center
        // and the player.
        BlockPos scenePos = WorldUtils.legendaryMewtwoSceneResearchInstitute;
        Vec3 sceneCenter = Vec3.atBottomCenterOf(scenePos);
        Vec3 awayFromScene = player.position().subtract(sceneCenter).multiply(1, 0, 1);
        // A player standing on the center leaves a near-zero vector with no usable direction, so
        // the configured scene yaw supplies one instead, flattened to the horizontal plane.
        if (awayFromScene.lengthSqr() < 0.0001) {
            awayFromScene = Vec3.directionFromRotation(0,
                    WorldUtils.legendaryMewtwoSceneResearchInstituteYaw).multiply(1, 0, 1);
        }
        // 生成点放在场景中心朝玩家方向 4 格处。
        Vec3 spawnPos = sceneCenter.add(awayFromScene.normalize().scale(4.0));
        float spawnYaw = WorldUtils.legendaryMewtwoSceneResearchInstituteYaw;
        // Spawned at level 70, owned by this player and tagged with the
        // civ_legendary_mewtwo_battle key that isOwnedMewtwo, findMewtwoBattleEntity and
        // canStartLegendaryBattle read back. A null result returns here. By then reach_cloning_lab
        // may already be complete, but resolve_mewtwo still offers the rescue dialogue for another
        // try.
        PokemonEntity mewtwo = CobblemonPokemonUtils.spawnOwnedLegendaryBattlePokemon(
                player.serverLevel(), "mewtwo", 70, player.getUUID(),
                spawnPos.x, spawnPos.y, spawnPos.z, spawnYaw,
                "civ_legendary_mewtwo_battle");
        if (mewtwo == null) return;

        UncatchableProperty.INSTANCE.catchable().apply(mewtwo);
        // Keeps the entity from despawning while it waits in the pending queue or lingers between
        // attempts.
        mewtwo.setPersistenceRequired();
        // The flag is set before the visibility sync, so syncMewtwoSceneVisibility hides the
        // professor and the scene while the battle state lasts.
        CIVPlayerDataManager.legendaryMewtwoBattleActive.markTrue(player);
        syncMewtwoSceneVisibility(player);
        CIVQuestEntityVisibility.refresh(player);
        // Points the client camera at the new entity by its network id.
        PacketDistributor.sendToPlayer(player,
                new StoryCameraFocusPacket(mewtwo.getId(), 24));
        // The battle does not start here. The pending record hands it to tickPendingMewtwoBattle
        // with a count of 2, so the start is tried on the second call that finds the player out of
        // dialogue and out of battle.
        PENDING_MEWTWO_BATTLES.put(player.getUUID(),
                new PendingMewtwoBattle(mewtwo.getUUID(), MEWTWO_BATTLE_START_DELAY_TICKS));
    }

    /**
     * Per-player driver for pending Mewtwo battles, meant to be called on each player tick.
     * Without a pending entry it now and then tries to recover one. With an entry it cancels,
     * pauses, counts down or tries to start the battle, storing a new immutable record each time
     * instead of changing the old one.
     */
    public static void tickPendingMewtwoBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingMewtwoBattle pending = PENDING_MEWTWO_BATTLES.get(playerId);
        if (pending == null) {
            // Recovery runs once every 20 player ticks, only outside battle and in resolve_mewtwo.
            // The pending map lives only in memory while the tagged entity persists, so a live
            // owned Mewtwo can exist without an entry; the flag is set again and a fresh count of
            // 2 is queued. putIfAbsent keeps any entry added in the meantime.
            if (player.tickCount % 20 == 0
                    && BattleRegistry.getBattleByParticipatingPlayer(player) == null
                    && isTrackedPhase(player, "solo_mewtwo", "resolve_mewtwo")) {
                PokemonEntity recovered = findOwnedMewtwoEncounter(player);
                if (recovered != null) {
                    CIVPlayerDataManager.legendaryMewtwoBattleActive.markTrue(player);
                    PENDING_MEWTWO_BATTLES.putIfAbsent(
                            playerId, new PendingMewtwoBattle(recovered.getUUID(), MEWTWO_BATTLE_START_DELAY_TICKS));
                }
            }
            return;
        }
        // The phase moved on, or the quest is no longer tracked, while an encounter was pending.
        // The entry is dropped, the entity is removed from whichever level holds it, and the
        // battle flag and scene visibility are reset.
        if (!isTrackedPhase(player, "solo_mewtwo", "resolve_mewtwo")) {
            PENDING_MEWTWO_BATTLES.remove(playerId, pending);
            discardMewtwoEncounter(player, pending.encounterId());
            finishMewtwoBattle(player);
            return;
        }
        // 对话或战斗进行中时暂停计时。
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) return;

        // The UUID lookup falls back to a scan of the player's level. If no live owned Mewtwo
        // remains, the pending entry is dropped and the battle state cleared, and the player can
        // start again from the rescue dialogue.
        PokemonEntity mewtwo = resolveMewtwoEncounter(player, pending.encounterId());
        if (mewtwo == null) {
            PENDING_MEWTWO_BATTLES.remove(playerId, pending);
            finishMewtwoBattle(player);
            return;
        }

        // Trace with the start count of 2: the first call stores 1, and the second call finds 1,
        // skips this branch and tries to start. After a retry the count is 10, so nine calls wait
        // and the tenth tries again.
        if (pending.remainingTicks() > 1) {
            PENDING_MEWTWO_BATTLES.replace(playerId, pending, pending.tick());
            return;
        }
        // A team that is no longer eligible at start time waits the retry interval instead of
        // cancelling, so fixing the party lets the battle start without going through the dialogue
        // again.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_MEWTWO_BATTLES.replace(playerId, pending, pending.retry());
            return;
        }

        // Only a SuccessfulBattleStart removes the pending entry; from then on the victory and
        // flee handlers clean up. Any other result queues a retry.
        if (BattleBuilder.INSTANCE.pve(player, mewtwo) instanceof SuccessfulBattleStart) {
            PENDING_MEWTWO_BATTLES.remove(playerId, pending);
        } else {
            PENDING_MEWTWO_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Prefers the stored UUID in the player's current level and accepts that entity only if it
     * still passes isOwnedMewtwo. Returns null when neither the lookup nor the scan finds a match.
     */
    private static PokemonEntity resolveMewtwoEncounter(ServerPlayer player, UUID encounterId) {
        Entity tracked = player.serverLevel().getEntity(encounterId);
        if (tracked instanceof PokemonEntity mewtwo && isOwnedMewtwo(player, mewtwo)) {
            return mewtwo;
        }
        // 按 UUID 找不到时，在玩家所在维度中按归属标记重新查找。
        return findOwnedMewtwoEncounter(player);
    }

    /**
     * Returns the first live, tagged Mewtwo owned by this player in the player's current level, or
     * null. Its cost grows with the number of entities in that level, and the recovery path in
     * tickPendingMewtwoBattle calls it only once every 20 ticks.
     */
    private static PokemonEntity findOwnedMewtwoEncounter(ServerPlayer player) {
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof PokemonEntity mewtwo && isOwnedMewtwo(player, mewtwo)) {
                return mewtwo;
            }
        }
        return null;
    }

    /**
     * All three conditions must hold: the entity is alive, it carries the tag, and its
     * story-battle owner equals this player. An empty owner Optional maps to false.
     */
    private static boolean isOwnedMewtwo(ServerPlayer player, PokemonEntity entity) {
        return entity.isAlive()
                && entity.getPersistentData().getBoolean("civ_legendary_mewtwo_battle")
                && CobblemonPokemonUtils.getStoryBattleOwner(entity).map(player.getUUID()::equals).orElse(false);
    }

    /**
     * Searches every server level, because the encounter may sit in a level other than the
     * player's current one. Stops at the first level that holds the UUID and does nothing if none
     * does.
     */
    private static void discardMewtwoEncounter(ServerPlayer player, UUID encounterId) {
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity entity = level.getEntity(encounterId);
            if (entity != null) {
                entity.discard();
                return;
            }
        }
    }

    /**
     * Veto check for a battle about to start against a legendary entity, and
     * CIVLegendaryHoennCrisis may refuse first. A tagged Mewtwo may only be fought by exactly one
     * player who is its story owner and is in resolve_mewtwo. A dream Jirachi needs exactly one
     * player in battle_jirachi of solo_jirachi. Every other Pokemon is allowed. Example: two
     * players against a tagged Mewtwo gives false.
     */
    public static boolean canStartLegendaryBattle(BattleStartedEvent.Pre event, PokemonEntity pokemon) {
        if (!CIVLegendaryHoennCrisis.canStartLegendaryBattle(event, pokemon)) return false;
        if (pokemon.getPersistentData().getBoolean("civ_legendary_mewtwo_battle")) {
            Optional<UUID> owner = CobblemonPokemonUtils.getStoryBattleOwner(pokemon);
            return event.getBattle().getPlayers().size() == 1
                    && owner.isPresent()
                    && owner.get().equals(event.getBattle().getPlayers().getFirst().getUUID())
                    && isTrackedPhase(event.getBattle().getPlayers().getFirst(), "solo_mewtwo", "resolve_mewtwo");
        }
        if (CIVJirachiDreamDeployment.isDreamJirachi(pokemon)) {
            return event.getBattle().getPlayers().size() == 1
                    && isTrackedPhase(event.getBattle().getPlayers().getFirst(), "solo_jirachi", "battle_jirachi");
        }
        return true;
    }

    /**
     * Runs the CIVLegendaryHoennCrisis handlers first. The battle counts as a Mewtwo battle if a
     * tagged entity is among the actors or any player still has the battle flag. A live tagged
     * entity is discarded, and each flagged player is reset through finishMewtwoBattle. The quest
     * phase is not advanced here.
     */
    public static void handleLegendaryBattleVictory(BattleVictoryEvent event) {
        CIVLegendaryHoennCrisis.handleTrainerBattleVictory(event);
        CIVLegendaryHoennCrisis.handleLegendaryBattleVictory(event);
        PokemonEntity mewtwo = findMewtwoBattleEntity(event.getBattle());
        boolean active = mewtwo != null || event.getBattle().getPlayers().stream()
                .anyMatch(CIVPlayerDataManager.legendaryMewtwoBattleActive::get);
        if (!active) return;
        if (mewtwo != null && mewtwo.isAlive()) mewtwo.discard();
        for (ServerPlayer player : event.getBattle().getPlayers()) {
            if (CIVPlayerDataManager.legendaryMewtwoBattleActive.get(player)) {
                finishMewtwoBattle(player);
            }
        }
    }

    /**
     * Same test as for a victory, but only the fleeing player's flag is read and only that player
     * is reset. After fleeing, the resolve_mewtwo phase stays open, so the rescue dialogue can
     * spawn a new encounter.
     */
    public static void handleLegendaryBattleFled(BattleFledEvent event) {
        CIVLegendaryHoennCrisis.handleTrainerBattleFled(event);
        CIVLegendaryHoennCrisis.handleLegendaryBattleFled(event);
        PokemonEntity mewtwo = findMewtwoBattleEntity(event.getBattle());
        if (mewtwo == null
                && !CIVPlayerDataManager.legendaryMewtwoBattleActive.get(event.getPlayer().getEntity())) {
            return;
        }
        if (mewtwo != null && mewtwo.isAlive()) mewtwo.discard();
        finishMewtwoBattle(event.getPlayer().getEntity());
    }

    /**
     * Catching a Mewtwo while the flag is set ends the battle state: the flag is cleared and the
     * professor and scene become visible again. Only the species path is compared, so any species
     * whose path is mewtwo matches whatever its namespace.
     */
    public static void handleLegendaryPokemonCaptured(PokemonCapturedEvent event) {
        if (!"mewtwo".equals(event.getPokemon().getSpecies().getResourceIdentifier().getPath())
                || !CIVPlayerDataManager.legendaryMewtwoBattleActive.get(event.getPlayer())) return;
        CIVPlayerDataManager.legendaryMewtwoBattleActive.markFalse(event.getPlayer());
        syncMewtwoSceneVisibility(event.getPlayer());
        CIVQuestEntityVisibility.refresh(event.getPlayer());
    }

    /**
     * Checks only actors of type PokemonBattleActor and returns the first whose entity exists and
     * carries the tag; otherwise null.
     */
    private static PokemonEntity findMewtwoBattleEntity(PokemonBattle battle) {
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PokemonBattleActor pokemonActor) {
                PokemonEntity entity = pokemonActor.getEntity();
                if (entity != null && entity.getPersistentData()
                        .getBoolean("civ_legendary_mewtwo_battle")) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * The shared cleanup path for the Mewtwo battle state: it removes any pending entry, clears
     * the flag and recomputes visibility. It returns at once on a null player.
     */
    private static void finishMewtwoBattle(ServerPlayer player) {
        if (player == null) return;
        PENDING_MEWTWO_BATTLES.remove(player.getUUID());
        CIVPlayerDataManager.legendaryMewtwoBattleActive.markFalse(player);
        syncMewtwoSceneVisibility(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Derives two display flags from the battle flag and the three story phases. The professor
     * shows in any of the three phases, the scene only in the first two, and neither shows during
     * a battle. Example: debrief_professor without a battle gives professor true and scene false;
     * resolve_mewtwo during a battle gives both false.
     */
    public static void syncMewtwoSceneVisibility(ServerPlayer player) {
        boolean inBattle = CIVPlayerDataManager.legendaryMewtwoBattleActive.get(player);
        boolean approaching = isTrackedPhase(player, "solo_mewtwo", "reach_cloning_lab");
        boolean resolving = isTrackedPhase(player, "solo_mewtwo", "resolve_mewtwo");
        boolean debriefing = isTrackedPhase(player, "solo_mewtwo", "debrief_professor");
        setIfChanged(CIVPlayerDataManager.displayLegendaryMewtwoProfessor, player,
                !inBattle && (approaching || resolving || debriefing));
        setIfChanged(CIVPlayerDataManager.displayLegendaryMewtwoScene, player,
                !inBattle && (approaching || resolving));
    }

    /**
     * Writes only when the stored value differs, so repeated syncs with unchanged state do not
     * rewrite player data.
     */
    private static void setIfChanged(CIVPlayerDataManager.BoolData data, ServerPlayer player, boolean value) {
        if (data.get(player) != value) data.put(player, value);
    }

    /**
     * Spawns a display Celebi between the nurse and the player, and only while show_celebi is
     * active with a Celebi in the party. Example: nurse at (0, 64, 0) and player at (3, 64, 4)
     * give the direction (0.6, 0, 0.8), so the spawn point is (0.96, 64.8, 1.28). A null spawn
     * records nothing.
     */
    private static void showCelebi(ServerPlayer player, Entity npc) {
        if (!isTrackedPhase(player, "solo_celebi", "show_celebi") || !partyContains(player, "celebi")) {
            return;
        }
        // Removes any earlier showcase first, so choosing show twice still leaves a single entity.
        discardLegendaryShowcase(player);
        Vec3 fromNurse = player.position().subtract(npc.position());
        // A player almost on top of the nurse gives no usable direction, so the nurse's look
        // vector is used instead; it is then flattened and normalized.
        if (fromNurse.horizontalDistanceSqr() < 0.01) fromNurse = npc.getLookAngle();
        fromNurse = new Vec3(fromNurse.x, 0, fromNurse.z).normalize();
        Vec3 position = npc.position().add(fromNurse.scale(1.6)).add(0, 0.8, 0);
        // Turns the horizontal offset from the spawn point to the player into degrees with
        // atan2(dx, dz). In the example above, atan2(2.04, 2.72) is about 36.9 degrees.
        float yaw = (float) (Math.atan2(player.getX() - position.x, player.getZ() - position.z)
                * 180 / Math.PI);
        var celebi = CobblemonPokemonUtils.spawnLegendaryShowcase(
                player.serverLevel(), "celebi", player.getUUID(), position.x, position.y, position.z, yaw);
        if (celebi != null) {
            LEGENDARY_SHOWCASES.put(player.getUUID(), celebi.getUUID());
        }
    }

    /**
     * Removes the map entry first, then discards the entity from the first level that holds it. A
     * missing entry or an unloaded entity leaves nothing to do.
     */
    private static void discardLegendaryShowcase(ServerPlayer player) {
        UUID entityId = LEGENDARY_SHOWCASES.remove(player.getUUID());
        if (entityId == null) return;
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                entity.discard();
                return;
            }
        }
    }

    /**
     * Passes every end-of-dialogue event to CIVLegendaryHoennCrisis, and removes the Celebi
     * showcase once the return dialogue closes, however it closed.
     */
    @SubscribeEvent
    public static void onLegendaryDialogueEnded(DialogueEndedEvent event) {
        CIVLegendaryHoennCrisis.onDialogueEnded(event);
        if (CELEBI_JOY_RETURN_DIALOGUE.equals(event.getDialogueId())) {
            discardLegendaryShowcase(event.getPlayer());
        }
    }

    /**
     * Clears all in-memory state for the leaving player: the showcase entity, any pending Mewtwo
     * encounter with its entity, the battle flag and the CIVLegendaryHoennCrisis state. A Mewtwo
     * that was already in battle has no pending entry and is not touched here.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            discardLegendaryShowcase(player);
            PendingMewtwoBattle pending = PENDING_MEWTWO_BATTLES.remove(player.getUUID());
            if (pending != null) discardMewtwoEncounter(player, pending.encounterId());
            CIVPlayerDataManager.legendaryMewtwoBattleActive.markFalse(player);
            CIVLegendaryHoennCrisis.cleanupPlayer(player);
        }
    }

    /**
     * The order matters: phase check, then payment, then the item, then phase completion. A failed
     * charge stops everything, so no map is given and the phase stays open for another try.
     */
    private static void purchaseMewMap(ServerPlayer player) {
        if (!isTrackedPhase(player, "solo_mew", "purchase_map")) return;
        if (!charge(player, MEW_MAP_PRICE)) return;
        giveItem(player, ResourceLocation.fromNamespaceAndPath("legendarymonuments", "old_sea_map"), 1);
        completeTrackedPhase(player, "solo_mew", "purchase_map");
    }

    /**
     * One payment buys three separate urn items, each given through giveItem, before buy_urns
     * completes.
     */
    private static void purchaseBirdUrns(ServerPlayer player) {
        if (!isTrackedPhase(player, "chain_2", "buy_urns")) return;
        if (!charge(player, BIRD_URNS_PRICE)) return;
        giveItem(player, ResourceLocation.fromNamespaceAndPath("legendarymonuments", "urn_of_embers"), 1);
        giveItem(player, ResourceLocation.fromNamespaceAndPath("legendarymonuments", "urn_of_storms"), 1);
        giveItem(player, ResourceLocation.fromNamespaceAndPath("legendarymonuments", "urn_of_frost"), 1);
        completeTrackedPhase(player, "chain_2", "buy_urns");
    }

    /**
     * No payment: gives one golem scrap and completes the phase. Repeats are blocked by the phase
     * check.
     */
    private static void acceptRegisCommission(ServerPlayer player) {
        if (!isTrackedPhase(player, "chain_4", "receive_golem_scrap")) return;
        giveItem(player, ResourceLocation.fromNamespaceAndPath("legendarymonuments", "golem_scrap"), 1);
        completeTrackedPhase(player, "chain_4", "receive_golem_scrap");
    }

    /**
     * The item id is parsed from a combined string here, unlike the fromNamespaceAndPath calls in
     * the other helpers; both produce the same kind of ResourceLocation.
     */
    private static void receiveGsBall(ServerPlayer player) {
        if (!isTrackedPhase(player, "solo_celebi", "meet_nurse_joy")) return;
        giveItem(player, item("legendarymonuments:gs_ball"), 1);
        completeTrackedPhase(player, "solo_celebi", "meet_nurse_joy");
    }

    /**
     * Completes return_tablets; the tablet reward itself is given in onLegendaryPhaseActivated
     * when that phase begins.
     */
    private static void finishSimonTablets(ServerPlayer player) {
        if (!isTrackedPhase(player, "chain_4", "return_tablets")) return;
        completeTrackedPhase(player, "chain_4", "return_tablets");
    }

    /**
     * Compares the full species id, so celebi becomes cobblemon:celebi and a species with the same
     * path in another namespace does not match. Returns false for an empty party.
     */
    private static boolean partyContains(ServerPlayer player, String speciesPath) {
        ResourceLocation speciesId = ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath);
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (pokemon.getSpecies().getResourceIdentifier().equals(speciesId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The money and three exp candy XL are paid at most once per player through the
     * chain_1:manaphy_report token. The phase is completed on every run, so a repeated chain still
     * advances without paying again.
     */
    private static void finishManaphyReport(ServerPlayer player) {
        if (!isTrackedPhase(player, "chain_1", "report_manaphy")) return;
        if (claimOnce(player, "chain_1:manaphy_report")) {
            CIVCobbleDollarsReward.grant(player, 10_000);
            giveItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "exp_candy_xl"), 3);
        }
        completeTrackedPhase(player, "chain_1", "report_manaphy");
    }

    /**
     * Same pattern as the Manaphy report, with the chain_2:birds_report token, 15,000
     * CobbleDollars and one ability capsule.
     */
    private static void finishBirdReport(ServerPlayer player) {
        if (!isTrackedPhase(player, "chain_2", "report_birds")) return;
        if (claimOnce(player, "chain_2:birds_report")) {
            CIVCobbleDollarsReward.grant(player, 15_000);
            giveItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "ability_capsule"), 1);
        }
        completeTrackedPhase(player, "chain_2", "report_birds");
    }

    /**
     * Reads the CobbleDollar balance as a BigInteger and subtracts only when it covers the price.
     * Example: a balance of 55,000 and a price of 50,000 leave 5,000; a balance of 49,999 sends
     * the insufficient-funds message with 50,000 and returns false. Both messages are shown above
     * the hotbar.
     */
    private static boolean charge(ServerPlayer player, int price) {
        BigInteger balance = PlayerExtensionKt.getCobbleDollars(player);
        if (balance.compareTo(BigInteger.valueOf(price)) < 0) {
            player.sendSystemMessage(Component.translatable(
                    "msg.incandescentveritycore.legendary.insufficient_funds", price), true);
            return false;
        }
        PlayerExtensionKt.setCobbleDollars(player, balance.subtract(BigInteger.valueOf(price)));
        player.sendSystemMessage(Component.translatable(
                "msg.incandescentveritycore.legendary.paid", price), true);
        return true;
    }

    /**
     * All three conditions must hold: the chain id exists in the catalog, the player tracks that
     * chain's quest, and the active runtime has the named phase active. A missing runtime returns
     * false.
     */
    private static boolean isTrackedPhase(ServerPlayer player, String chainId, String phaseId) {
        var chain = chainById(chainId);
        if (chain == null || !CIVQuestTracking.isTracked(player, chain.questId())) return false;
        var runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(chain.questId());
        return runtime != null && runtime.isPhaseActive(phaseId);
    }

    /**
     * Force-completes the phase only when isTrackedPhase passes, so a dialogue choice fired twice,
     * or after the phase moved on, does nothing.
     */
    private static void completeTrackedPhase(ServerPlayer player, String chainId, String phaseId) {
        var chain = chainById(chainId);
        if (chain == null || !isTrackedPhase(player, chainId, phaseId)) return;
        QuestProgressHandler.forceCompletePhase(player, chain.questId(), phaseId);
    }

    /**
     * Linear search of the catalog that returns the first chain whose id matches, or null.
     */
    private static CIVLegendaryQuestCatalog.Chain chainById(String chainId) {
        return CIVLegendaryQuestCatalog.chains().stream()
                .filter(chain -> chain.id().equals(chainId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Records reward tokens as one semicolon-joined string and reports whether this token is new.
     * Example: the stored value chain_1:manaphy_report plus the token chain_2:birds_report becomes
     * chain_1:manaphy_report;chain_2:birds_report and returns true; the same token again returns
     * false and writes nothing. A blank value starts an empty set, and LinkedHashSet keeps the
     * insertion order.
     */
    private static boolean claimOnce(ServerPlayer player, String token) {
        Set<String> claims = new LinkedHashSet<>();
        String stored = CIVPlayerDataManager.legendaryRewardClaims.get(player);
        if (!stored.isBlank()) claims.addAll(List.of(stored.split(";")));
        if (!claims.add(token)) return false;
        CIVPlayerDataManager.legendaryRewardClaims.put(player, String.join(";", claims));
        return true;
    }

    /**
     * Looks up the item in the item registry, which gives air for an unknown id; that case is
     * logged and nothing is given. addItem takes what fits, and any remainder in the stack is
     * dropped at the player's feet. The pickup sound plays either way.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation itemId, int amount) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[LegendaryPath] Missing reward or quest item: {}", itemId);
            return;
        }
        ItemStack stack = new ItemStack(item, amount);
        if (!player.addItem(stack)) player.drop(stack, false);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5F, 1F);
    }

    /**
     * Completes the visit phase, which completes the opening quest because it is the completion
     * target, and only then opens the panel. The reverse order would fail hasPanelAccess for
     * non-creative players.
     */
    private static void finishIntroductionAndOpen(ServerPlayer player) {
        if (!isOpeningQuestActive(player)) return;
        QuestProgressHandler.forceCompletePhase(player, OPENING_QUEST_ID, VISIT_ASSOCIATION_PHASE);
        openPanel(player);
    }

    /**
     * Sends the client three lists of quest ids, active, completed and unlocked, which the panel
     * uses for its status labels. Players without panel access get nothing.
     */
    public static void openPanel(ServerPlayer player) {
        if (!hasPanelAccess(player)) return;
        PacketDistributor.sendToPlayer(player, new LegendaryQuestPanelPacket(
                activeCommissionIds(player), completedCommissionIds(player),
                unlockedCommissionIds(player)));
    }

    /**
     * Server side of the panel's accept button. It rejects unknown, unavailable, locked or
     * unregistered chains, and chains already active, each with a message. It resets
     * chain-specific story flags, accepts the quest, and reports an accept or a re-accept. Every
     * path ends by sending a fresh panel so the client shows the new state.
     */
    public static void handleAcceptRequest(ServerPlayer player, String questId) {
        if (!hasPanelAccess(player)) return;
        var chain = CIVLegendaryQuestCatalog.findChain(questId);
        if (chain == null || !chain.available() || !isUnlocked(player, chain)
                || QuestRegistry.get(chain.questResource()) == null) {
            player.sendSystemMessage(Component.translatable(
                    "msg.incandescentveritycore.legendary.unavailable"), true);
            openPanel(player);
            return;
        }
        String chainQuestId = chain.questId();
        var quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestActive(chainQuestId)) {
            player.sendSystemMessage(Component.translatable(
                    "msg.incandescentveritycore.legendary.already_accepted"), true);
            openPanel(player);
            return;
        }
        // A completed chain may be accepted again because the chain quests are repeatable. This
        // flag only picks the reaccepted message; rewards are kept from repeating by the claimOnce
        // tokens.
        boolean repeat = quests.isQuestCompleted(chainQuestId);
        // Resets the one-shot story flags of the chosen chain so its triggers fire again on this
        // run. For solo_mewtwo this also removes any leftover pending encounter and its entity.
        if ("chain_1".equals(chain.id())) {
            CIVPlayerDataManager.legendaryManaphyTridentTriggered.markFalse(player);
        } else if ("solo_mewtwo".equals(chain.id())) {
            CIVPlayerDataManager.sentLegendaryMewtwoDistress.markFalse(player);
            CIVPlayerDataManager.legendaryMewtwoBattleActive.markFalse(player);
            PendingMewtwoBattle pending = PENDING_MEWTWO_BATTLES.remove(player.getUUID());
            if (pending != null) discardMewtwoEncounter(player, pending.encounterId());
        } else if ("solo_celebi".equals(chain.id())) {
            CIVPlayerDataManager.sentLegendaryCelebiInvite.markFalse(player);
            CIVPlayerDataManager.sentLegendaryCelebiShrinePhoto.markFalse(player);
            CIVPlayerDataManager.sentLegendaryCelebiShrinePhotoV115.markFalse(player);
        } else if ("chain_5".equals(chain.id())) {
            CIVLegendaryHoennCrisis.resetForAcceptance(player);
        }
        // The MineChat trigger and the success message follow only a successful acceptQuest; a
        // failure sends accept_failed instead.
        if (acceptFromLegendaryPanel(player, chainQuestId)) {
            CIVMineChatStoryTriggers.onLegendaryCommissionAccepted(player, chain);
            player.sendSystemMessage(Component.translatable(repeat
                            ? "msg.incandescentveritycore.legendary.reaccepted"
                            : "msg.incandescentveritycore.legendary.accepted",
                    Component.translatable(chain.primaryEntry().nameKey())), true);
        } else {
            player.sendSystemMessage(Component.translatable(
                    "msg.incandescentveritycore.legendary.accept_failed"), true);
        }
        openPanel(player);
    }

    /**
     * True only on the thread that is currently inside acceptFromLegendaryPanel's acceptQuest
     * call.
     */
    public static boolean isPanelAcceptanceInProgress() {
        return PANEL_ACCEPTANCE.get();
    }

    /**
     * Sets the flag around acceptQuest and clears it in finally, so it is reset even if
     * acceptQuest throws. A nested call that finds the flag already set just accepts and leaves
     * clearing to the outer call. remove resets the value to the initial false.
     */
    private static boolean acceptFromLegendaryPanel(ServerPlayer player, String questId) {
        if (PANEL_ACCEPTANCE.get()) return QuestProgressHandler.acceptQuest(player, questId);
        PANEL_ACCEPTANCE.set(true);
        try {
            return QuestProgressHandler.acceptQuest(player, questId);
        } finally {
            PANEL_ACCEPTANCE.remove();
        }
    }

    /**
     * Quest ids of every catalog chain that is currently active for the player, in catalog order.
     */
    private static List<String> activeCommissionIds(ServerPlayer player) {
        var quests = ArcQuestPlayerManager.getOrCreate(player);
        return CIVLegendaryQuestCatalog.chains().stream()
                .map(CIVLegendaryQuestCatalog.Chain::questId)
                .filter(quests::isQuestActive)
                .toList();
    }

    /**
     * Quest ids of every chain completed at least once, in catalog order, independent of whether
     * it is active again.
     */
    private static List<String> completedCommissionIds(ServerPlayer player) {
        var quests = ArcQuestPlayerManager.getOrCreate(player);
        return CIVLegendaryQuestCatalog.chains().stream()
                .map(CIVLegendaryQuestCatalog.Chain::questId)
                .filter(quests::isQuestCompleted)
                .toList();
    }

    /**
     * 返回客户端面板中“已解锁”的任务链。
     */
    private static List<String> unlockedCommissionIds(ServerPlayer player) {
        // Only available chains that also pass isUnlocked, in catalog order.
        return CIVLegendaryQuestCatalog.chains().stream()
                .filter(CIVLegendaryQuestCatalog.Chain::available)
                .filter(chain -> isUnlocked(player, chain))
                .map(CIVLegendaryQuestCatalog.Chain::questId)
                .toList();
    }

    /**
     * Creative players see every available chain. Otherwise solo_mew needs the ground gym chapter,
     * and solo_mewtwo needs it plus a party Pokemon of level 70 or more. solo_celebi, solo_jirachi
     * and chain_5 need the Elite Four flag, and every other chain is unlocked. Example: gym
     * chapter done but a best party level of 69 keeps solo_mewtwo locked.
     */
    private static boolean isUnlocked(ServerPlayer player, CIVLegendaryQuestCatalog.Chain chain) {
        if (player.isCreative()) return chain.available();
        var quests = ArcQuestPlayerManager.getOrCreate(player);
        return switch (chain.id()) {
            case "solo_mew" -> quests.isQuestCompleted(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST);
            case "solo_mewtwo" -> quests.isQuestCompleted(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)
                    && highestPartyLevel(player) >= 70;
            case "solo_celebi", "solo_jirachi", "chain_5" -> CIVPlayerDataManager.defeatedEliteFour.get(player);
            default -> true;
        };
    }

    /**
     * Highest level in the party, or 0 for an empty party.
     */
    private static int highestPartyLevel(ServerPlayer player) {
        int highest = 0;
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            highest = Math.max(highest, pokemon.getLevel());
        }
        return highest;
    }

    /**
     * Passes the event to CIVLegendaryHoennCrisis first, then reacts only to catalog chain quests.
     * findChain gets the quest id as a string, and the resource check confirms the chain's own
     * quest is meant. solo_mewtwo phases refresh the scene visibility. Entering the named chain_3
     * and chain_4 phases gives a prismatic carat once per player, through their tokens.
     */
    @SubscribeEvent
    public static void onLegendaryPhaseActivated(QuestPhaseActivatedEvent event) {
        CIVLegendaryHoennCrisis.onPhaseActivated(event);
        var chain = CIVLegendaryQuestCatalog.findChain(event.getQuestId().toString());
        if (chain == null || !chain.questResource().equals(event.getQuestId())) return;
        ServerPlayer player = event.getPlayer();
        if ("solo_mewtwo".equals(chain.id())) {
            syncMewtwoSceneVisibility(player);
        }
        if ("chain_3".equals(chain.id())
                && "craft_rainbow_feather".equals(event.getToPhaseId())
                && claimOnce(player, "chain_3:beasts")) {
            giveItem(player, item("horizoncobblemonitems:prismatic_carat"), 1);
        }
        if ("chain_4".equals(chain.id())
                && "return_tablets".equals(event.getToPhaseId())
                && claimOnce(player, "chain_4:tablets")) {
            giveItem(player, item("horizoncobblemonitems:prismatic_carat"), 1);
        }
    }

    /**
     * Startup check that logs, without stopping the server, every chain quest missing from the
     * quest registry and every portrait species unknown to Cobblemon. LinkedHashSet removes
     * duplicates while keeping the discovery order in the log.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Set<String> missingQuests = new LinkedHashSet<>();
        Set<ResourceLocation> missingSpecies = new LinkedHashSet<>();
        for (var chain : CIVLegendaryQuestCatalog.chains()) {
            if (QuestRegistry.get(chain.questResource()) == null) missingQuests.add(chain.questId());
        }
        for (var entry : CIVLegendaryQuestCatalog.all()) {
            for (var portrait : entry.portraits()) {
                if (PokemonSpecies.getByIdentifier(portrait.speciesId()) == null) {
                    missingSpecies.add(portrait.speciesId());
                }
            }
        }
        if (missingQuests.isEmpty() && missingSpecies.isEmpty()) {
            CIVCoreMod.LOGGER.info("[LegendaryPath] Validated {} chain quests and all portrait species",
                    CIVLegendaryQuestCatalog.chains().size());
        } else {
            CIVCoreMod.LOGGER.error("[LegendaryPath] Validation failed. missingQuests={}, missingSpecies={}",
                    missingQuests, missingSpecies);
        }
    }

    /**
     * Only chain_5 has phase rewards. Completing restore_balance gives the red and blue orbs once,
     * through the chain_5:orbs token.
     */
    @SubscribeEvent
    public static void onLegendaryPhaseCompleted(QuestPhaseCompletedEvent event) {
        var chain = CIVLegendaryQuestCatalog.findChain(event.getQuestId().toString());
        if (chain == null || !chain.questResource().equals(event.getQuestId())) return;
        ServerPlayer player = event.getPlayer();
        switch (chain.id()) {
            case "chain_5" -> {
                if ("restore_balance".equals(event.getPhaseId()) && claimOnce(player, "chain_5:orbs")) {
                    giveItem(player, item("mega_showdown:red_orb"), 1);
                    giveItem(player, item("mega_showdown:blue_orb"), 1);
                }
                // Each of the four resolve phases has its own token, for example
                // chain_5:resolve_groudon, so a player can earn up to four golden bottle caps,
                // each only once.
                if (java.util.Set.of("resolve_rayquaza", "resolve_groudon",
                                "resolve_kyogre", "resolve_deoxys").contains(event.getPhaseId())
                        && claimOnce(player, "chain_5:" + event.getPhaseId())) {
                    giveItem(player, item("horizoncobblemonitems:golden_bottle_cap"), 1);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Pays first-clear rewards when a scripted chain quest completes. The chain id plus :complete
     * is claimed through claimOnce, so a repeated chain gives nothing; the reaccepted message and
     * the repeat confirmation text describe this.
     */
    @SubscribeEvent
    public static void onLegendaryQuestCompleted(QuestCompletedEvent event) {
        var chain = CIVLegendaryQuestCatalog.findChain(event.getQuestId().toString());
        // Runs before the filters below, so completing solo_mewtwo refreshes the scene visibility
        // even when its reward was already claimed.
        if (chain != null && "solo_mewtwo".equals(chain.id())) {
            syncMewtwoSceneVisibility(event.getPlayer());
        }
        // A generic chain, a mismatching resource or an already claimed token returns here. The
        // token is claimed before the items are given.
        if (chain == null || !chain.scripted() || !chain.questResource().equals(event.getQuestId())
                || !claimOnce(event.getPlayer(), chain.id() + ":complete")) return;
        ServerPlayer player = event.getPlayer();
        switch (chain.id()) {
            case "solo_mew" -> giveItem(player, item("horizoncobblemonitems:prismatic_carat"), 1);
            case "solo_mewtwo" -> {
                giveItem(player, item("lost_lore:binding_armor"), 1);
                giveItem(player, item("horizoncobblemonitems:golden_bottle_cap"), 1);
            }
            case "solo_latias", "solo_latios" -> giveItem(
                    player, item("horizoncobblemonitems:prismatic_carat"), 1);
            case "chain_1" -> giveItem(player, item("horizoncobblemonitems:prismatic_carat"), 1);
            case "chain_2" -> {
                giveItem(player, item("lost_lore:shadow_energy"), 1);
                giveItem(player, item("horizoncobblemonitems:golden_bottle_cap"), 1);
            }
            case "chain_3" -> giveItem(
                    player, item("horizoncobblemonitems:golden_bottle_cap"), 1);
            case "solo_celebi" -> {
                CIVCobbleDollarsReward.grant(player, 5_000);
                giveItem(player, item("cobblemon:full_restore"), 3);
            }
            case "solo_jirachi" -> givePerfectJirachi(player);
            case "chain_4" -> {
                giveItem(player, item("legendarymonuments:titan_core"), 1);
                giveItem(player, item("horizoncobblemonitems:golden_bottle_cap"), 1);
            }
            default -> {
            }
        }
    }

    /**
     * Builds a new Jirachi with 31 IVs in all six stats and a fresh moveset. The species id is
     * parsed through item, which only builds a ResourceLocation. A missing species is logged and
     * nothing is granted, yet the completion token is already claimed by then.
     */
    private static void givePerfectJirachi(ServerPlayer player) {
        var species = PokemonSpecies.getByIdentifier(item("cobblemon:jirachi"));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[LegendaryPath] Cannot grant Jirachi: species is missing");
            return;
        }
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        for (var stat : java.util.List.of(Stats.HP, Stats.ATTACK, Stats.DEFENCE,
                Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED)) {
            pokemon.getIvs().set(stat, 31);
        }
        pokemon.initializeMoveset(false);
        // A full party makes add return false, and the Pokemon then goes to the PC.
        if (!Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon)) {
            Cobblemon.INSTANCE.getStorage().getPC(player).add(pokemon);
        }
    }

    /**
     * Parses an id of the form namespace:path, such as horizoncobblemonitems:prismatic_carat, into
     * a ResourceLocation.
     */
    private static ResourceLocation item(String id) {
        return ResourceLocation.parse(id);
    }

    /**
     * Feeds every translation key used by this class, and by the two classes it delegates to
     * first, into the given consumer. zh selects the Chinese text and otherwise the English text.
     * Several keys carry %s placeholders that the calls above fill, such as the player name, a
     * price or a species count.
     */
    public static void addTranslations(BiConsumer<String, String> add, boolean zh) {
        CIVLegendaryQuestContent.addTranslations(add, zh);
        CIVLegendaryHoennCrisis.addTranslations(add, zh);
        add.accept("incandescentveritycore.quest_group.legendary_path",
                zh ? "传说之路" : "Path of Legends");
        add.accept("quest.incandescentveritycore.legendary_path.open.title",
                zh ? "开启传说之路" : "Open the Path of Legends");
        add.accept("quest.incandescentveritycore.legendary_path.open.description", zh
                ? "完成第五道馆主线后，前往训练师协会核验神兽探索委托资格。"
                : "After completing the fifth Gym story, visit the Trainer Association "
                        + "to verify your eligibility for legendary investigations.");
        add.accept("quest.incandescentveritycore.legendary_path.open.phase",
                zh ? "前往训练师协会" : "Visit the Trainer Association");
        add.accept("quest.incandescentveritycore.legendary_path.open.phase_description",
                zh ? "在巨龙之息旅馆内找到训练师协会接待员，询问神兽调查委托。"
                        : "Find the Trainer Association receptionist inside a Wyrm's Rest inn "
                        + "and ask about legendary investigations.");
        add.accept("quest.incandescentveritycore.legendary_path.open.objective",
                zh ? "与训练师协会接待员谈论神兽委托" : "Ask the receptionist about legendary commissions");
        add.accept("quest.incandescentveritycore.legendary.chain.title",
                zh ? "%s等%s只神兽调查委托" : "%s Chain Investigation (%s Pokemon)");
        add.accept("quest.incandescentveritycore.legendary.chain.description", zh
                ? "该委托统一管理%s只神兽的连续任务阶段，各阶段按任务链顺序推进。"
                : "This commission manages a sequential quest chain covering %s legendary Pokemon.");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_mew.title",
                zh ? "雾海彼端的幻影" : "The Phantom Beyond the Mist");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_mew.description", zh
                ? "一张沉睡多年的古老海图指向遥远海域。循着被遗忘的航路，寻找只存在于传说中的梦幻。"
                : "An ancient map points beyond the forgotten sea routes. Follow it to Faraway Island and seek the mythical Mew.");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_mewtwo.title",
                zh ? "禁忌基因的回响" : "Echoes of the Forbidden Genome");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_mewtwo.description", zh
                ? "克隆实验室传来紧急求救。保护榉木博士，并直面从失控实验中苏醒的超梦。"
                : "A distress call comes from the cloning laboratory. Protect Prof. Larchmont "
                        + "and confront the Mewtwo awakened by a forbidden experiment.");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_1.title",
                zh ? "苍海王子的摇篮" : "Cradle of the Prince of the Sea");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_1.description", zh
                ? "海底神殿的三叉戟唤醒了沉睡的王子。追寻玛纳霏的踪迹，并见证霏欧纳的诞生。"
                : "A trident in an ocean monument stirs the sleeping prince. Follow Manaphy's trail "
                + "and witness the birth of Phione.");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_2.title",
                zh ? "三羽归于银海" : "Three Wings Over the Silver Sea");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_2.description", zh
                ? "三件古代瓮封存着火焰、雷霆与寒霜。集齐三圣鸟遗留的力量，唤醒深海的守护者洛奇亚。"
                : "Three ancient urns hold flame, thunder, and frost. Gather the Legendary "
                + "Birds' power and awaken Lugia, guardian of the deep.");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_3.title",
                zh ? "虹羽燃尽之时" : "When the Rainbow Feather Burns");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_3.description", zh
                ? "追逐三圣兽散落各地的足迹，将它们的羽毛重铸为虹色信物，并登上铃铛塔迎接凤王。"
                : "Track the three Legendary Beasts, reforge their feathers into a rainbow token, "
                + "and climb the Bell Tower to meet Ho-Oh.");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_celebi.title",
                zh ? "穿越时光的约定" : "A Promise Across Time");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_celebi.description", zh
                ? "乔伊护士珍藏的 GS 球连接着桐树林深处的古老祠堂。找到时拉比，并替她完成跨越岁月的约定。"
                : "Nurse Joy's treasured GS Ball is tied to an ancient Ilex Shrine. Find Celebi "
                + "and fulfill a promise carried across the years.");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_latias.title",
                zh ? "南方孤岛的绯红之翼" : "Crimson Wing of the Southern Isle");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_latias.description", zh
                ? "制作承载思念的拉帝亚斯方块，前往遥远的南方岛屿，回应绯红之翼的呼唤。"
                : "Craft the Latias Pokeblock, journey to the remote Southern Island, and answer "
                + "the call of its crimson wing.");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_latios.title",
                zh ? "南方孤岛的苍蓝之翼" : "Azure Wing of the Southern Isle");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_latios.description", zh
                ? "制作承载思念的拉帝欧斯方块，前往遥远的南方岛屿，回应苍蓝之翼的呼唤。"
                : "Craft the Latios Pokeblock, journey to the remote Southern Island, and answer "
                + "the call of its azure wing.");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_jirachi.title",
                zh ? "千年星愿" : "The Millennium Wish");
        add.accept("quest.incandescentveritycore.legendary.chain.solo_jirachi.description", zh
                ? "一次久违的安眠将你带入群星照耀的梦境。寻找苏醒的基拉祈，接受千年愿望的考验。"
                : "A long-awaited rest carries you into a starlit dream. Find the awakened Jirachi "
                + "and face the trial of a millennium wish.");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_4.title",
                zh ? "沉睡于石板的巨人" : "Titans Sleeping in Stone");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_4.description", zh
                ? "古代残骸揭开五座神柱遗迹的秘密。集齐失落石板，锻造巨人钥匙，唤醒神柱王雷吉奇卡斯。"
                : "An ancient scrap reveals five sealed ruins. Recover their tablets, forge the "
                + "Titan Key, and awaken Regigigas, king of the golems.");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_5.title",
                zh ? "天地海与群星" : "Land, Sea, Sky, and Stars");
        add.accept("quest.incandescentveritycore.legendary.chain.chain_5.description", zh
                ? "固拉多与盖欧卡令丰缘陷入末日天象。攀登天空之柱寻求烈空坐的认可，平息天地海之争，"
                        + "并追寻来自群星之外的生命。"
                : "Groudon and Kyogre plunge Hoenn into cataclysm. Earn Rayquaza's recognition, "
                + "restore balance, and pursue a life-form from beyond the stars.");
        add.accept("quest.incandescentveritycore.legendary.chain.phase",
                zh ? "%s调查阶段" : "%s Investigation");
        add.accept("quest.incandescentveritycore.legendary.chain.phase_description", zh
                ? "此阶段用于管理%s的探索流程，具体内容将在后续开放。"
                : "This phase manages the %s investigation. Its full objectives will be added later.");
        add.accept("quest.incandescentveritycore.legendary.chain.objective",
                zh ? "等待%s探索阶段开放" : "Await the %s investigation phase");
        add.accept("dialogue.incandescentveritycore.legendary_path.welcome",
                zh ? "向着星辰与深渊，欢迎来到训练师协会！"
                        : "To the stars and the abyss, welcome to the Trainer Association!");
        add.accept("dialogue.incandescentveritycore.legendary_path.choice.about",
                zh ? "关于神兽委托" : "About legendary commissions");
        add.accept("dialogue.incandescentveritycore.legendary_path.choice.view",
                zh ? "查看神兽委托" : "View legendary commissions");
        add.accept("dialogue.incandescentveritycore.legendary_path.choice.later",
                zh ? "再等等" : "Maybe later");
        add.accept("dialogue.incandescentveritycore.legendary_path.explanation", zh
                ? "完成第五道馆主线后，训练师便有资格探索传说中的宝可梦！"
                        + "联盟若发现传说宝可梦的踪迹，就会在冒险家协会发布委托。"
                        + "%s...资格核验中....核验通过！训练师，现在您已经拥有接取神兽调查委托的资格，要看看吗？"
                : "A Trainer who completes the fifth Gym story is qualified to investigate "
                + "legendary Pokemon! Whenever the League finds a trace, it will post a commission "
                + "through the Adventurers' Association. %s... verifying eligibility... approved! "
                + "Trainer, you may now accept legendary investigation commissions. Would you like to see them?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.choice.accept",
                zh ? "接受委托" : "Accept the commission");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.choice.buy_map",
                zh ? "愿意（支付 50,000 元）" : "Yes (pay 50,000 CobbleDollars)");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.choice.buy_urns",
                zh ? "是（支付 60,000 元）" : "Yes (pay 60,000 CobbleDollars)");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.choice.submit_report",
                zh ? "提交调查报告" : "Submit the investigation report");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.choice.understand",
                zh ? "我明白了" : "Understood");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.choice.thank_you",
                zh ? "谢谢你" : "Thank you");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mew.offer",
                zh ? "训练师，协会最近收到了一份古老海图。请问您愿意买下这份海图吗？"
                        : "Trainer, the Association recently acquired an Old Sea Map. Would you like to purchase it?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.manaphy.alert",
                zh ? "%s，最近海中发生了异变。据调查，根源来自海底神殿。"
                        : "%s, a disturbance has appeared at sea. Our investigation points to an ocean monument.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.manaphy.request",
                zh ? "请您进入海底神殿，调查异变发生的原因。"
                        : "Please enter the ocean monument and investigate the cause.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.manaphy.report",
                zh ? "欢迎回来。请把海底神殿与玛纳霏的调查结果交给我吧。"
                        : "Welcome back. Please submit your findings about the ocean monument and Manaphy.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.rescue", zh
                ? "救命！%s，快救救我！实验出了点意外，帮我控制超梦！"
                : "Help! %s, the experiment went wrong! Please stop Mewtwo!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.choice.fight",
                zh ? "我打超梦？真的假的？" : "You want me to fight Mewtwo? Seriously?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.choice.later",
                zh ? "我再准备一下" : "I need more time to prepare");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.safe",
                zh ? "还好你来得快，差点就完蛋了……" : "You arrived just in time. That was far too close...");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.choice.why",
                zh ? "为什么这里会有超梦？" : "Why is there a Mewtwo here?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.clone",
                zh ? "我想着用你给我的梦幻毛发克隆梦幻，结果好像出了点意外……"
                        : "I tried cloning Mew from the hair you gave me, but something went wrong...");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.result",
                zh ? "总之结果是好的，你也遇到了超级珍贵的超梦嘛，啊哈哈哈哈。"
                        : "Still, it worked out. You met an incredibly rare Mewtwo! Ha ha ha...");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.choice.stare",
                zh ? "（沉默地注视博士）" : "(Stare silently at the professor)");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.armor",
                zh ? "呃……好吧，这个给你，应该可以用来控制住超梦的力量。"
                        : "Fine... Take this. It should help contain Mewtwo's power.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.choice.unused",
                zh ? "你刚刚怎么不用？" : "Why did you not use it just now?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.forgot",
                zh ? "我忘记带宝可梦了……根本控制不住祂啊！"
                        : "I forgot to bring my Pokemon... I could not stop it!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.human",
                zh ? "我作为人类怎么可能打得过宝可梦，而且还是神兽！"
                        : "How could a human fight a Pokemon, let alone a legendary one?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.mewtwo.monster",
                zh ? "肉身能打过这种宝可梦的一定是怪物吧！" : "Anyone who could fight one bare-handed would be a monster!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.birds.found",
                zh ? "有几位冒险者在古遗迹中挖出了三件古董，协会完成鉴定后买下了它们。"
                        : "Several adventurers unearthed three antiques in ancient ruins, "
                        + "and the Association purchased them after appraisal.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.birds.unknown",
                zh ? "经过研究，它们似乎并不是普通装饰品，但我们仍未找出使用方法。"
                        : "They appear to be more than ornaments, but our researchers still cannot determine their use.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.birds.offer",
                zh ? "您作为冠军，或许有人脉能继续研究。您愿意买下它们吗？"
                        : "As Champion, you may know someone who can continue the research. Would you like to buy them?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.birds.report",
                zh ? "三神鸟都已经现身了吗？请把完整调查记录交给协会。"
                        : "Have all three Legendary Birds appeared? Please submit the complete investigation record.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.scrap",
                zh ? "训练师，协会最近收到了一份古代残骸。岩石道馆主籽岷似乎对它颇有研究。"
                        : "Trainer, the Association recently received an ancient Golem Scrap. "
                        + "Rock Gym Leader ZiMin may know more about it.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.request",
                zh ? "你愿意带着这份残骸去寻找籽岷吗？" : "Will you take this scrap to ZiMin?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.weather.alert",
                zh ? "%s，最近天象十分异常。我们的线人传来消息，水舰队和火岩队似乎不太安分。"
                        : "%s, the weather has become highly abnormal. Our sources report unusual activity "
                        + "from Team Aqua and Team Magma.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.weather.request",
                zh ? "你愿意前往火山洞穴调查吗？" : "Will you travel to Terra Cave and investigate?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.birds.jingli.hmm",
                zh ? "嗯……" : "Hmm...");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.birds.jingli.sense",
                zh ? "我能感受到这三个瓮，似乎与传说中的三神鸟有关。"
                        : "I can sense that these three urns are connected to the Legendary Birds.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.birds.jingli.charge",
                zh ? "持有它们并击败对应属性的宝可梦，或许可以为它们充能。"
                        : "Carrying them while defeating Pokemon of the matching types may charge them.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.simon.welcome",
                zh ? "%s，好久不见！冒险还顺利吗？有没有遇到什么有趣的事？"
                        : "%s, long time no see! How is your journey going? Find anything interesting?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.simon.show_scrap",
                zh ? "展示古代残骸" : "Show the ancient Golem Scrap");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.simon.recipe",
                zh ? "嗯……我在一本古老的配方书上见过。用古代残骸能制作五种属性的魔像钥匙——这可是真男人的收藏！"
                        : "Hmm... I saw this in an old recipe book. Golem Scrap makes five elemental "
                        + "Golem Keys, a collection worthy of a real man!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.simon.temple",
                zh ? "做出钥匙后，就能去雪峰神殿唤醒对应的传说宝可梦。吼吼，是不是很刺激？"
                        : "Once a key is made, you can awaken its legendary Pokemon at Snowpoint Temple."
                        + " Ho-ho, exciting, is it not?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.simon.inspect",
                zh ? "我看看……石板上的文字说，五块石板能合成巨人钥匙。这就像锻造我的神镐一样讲究！"
                        : "Let me see... The tablets say five of them form a Titan Key. It demands "
                        + "the same care as forging my Divine Pickaxe!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.regis.simon.regigigas",
                zh ? "在雪峰神殿顶部，用巨人钥匙就能复活雷吉奇卡斯！那可是传说级宝可梦，真男人都要来挑战一下！"
                        : "Use the Titan Key atop Snowpoint Temple to awaken Regigigas! A real man "
                        + "cannot pass up challenging a legendary Pokemon!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.welcome",
                zh ? "你来啦，新任的冠军～" : "There you are, our new Champion~");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.ask",
                zh ? "你就别打趣我了，找我有什么事吗？" : "Please stop teasing me. What did you need?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.ball",
                zh ? "我收拾家里的老宅子时，找到了一个看起来很旧的精灵球。"
                        : "While cleaning my family's old house, I found a very old-looking Poke Ball.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.legend",
                zh ? "家里的长辈说，这个精灵球和传说中的幻之宝可梦时拉比有关。"
                        : "My elders said this Poke Ball is connected to the mythical Pokemon Celebi.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.offer",
                zh ? "我研究了很久也没弄明白。你比较有办法，这个东西就交给你吧！"
                        : "I could not solve it after a lot of research. You are resourceful, "
                        + "so I want you to have it!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.take",
                zh ? "那怎么好意思呢（伸手接过）" : "I really shouldn't... (takes it)");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.tease",
                zh ? "真是的……我还以为你成为冠军之后会成熟一些，没想到还是老样子！"
                        : "Honestly... I thought becoming Champion might make you more mature, "
                        + "but you have not changed at all!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.received",
                zh ? "（获得了 GS 球 × 1！）" : "(Obtained GS Ball x1!)");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.joy.promise",
                zh ? "要是找到了传说中的宝可梦，记得带回来给我看哦！"
                        : "If you find the legendary Pokemon, remember to bring it back and show me!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.return.welcome",
                zh ? "%s，你回来啦，找到传说中的时拉比了吗？"
                        : "%s, welcome back! Did you find the legendary Celebi?");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.return.show",
                zh ? "这就是时拉比" : "This is Celebi");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.return.adorable",
                zh ? "好可爱！原来这就是传说中的幻之宝可梦啊！"
                        : "So adorable! This really is the legendary mythical Pokemon!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.return.thanks",
                zh ? "也算是完成了一个心愿。这些就送给你当作谢礼啦！"
                        : "That fulfills one of my old wishes. Please take these as my thanks!");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.celebi.return.missing",
                zh ? "等时拉比在你的队伍里时，再带它回来给我看看吧。"
                        : "Please return when Celebi is in your party so I can see it.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.eon.choose",
                zh ? "这份委托需要你在拉帝亚斯与拉帝欧斯之间选择一位。选择确定后将无法更改。"
                        : "This commission requires a permanent choice between Latias and Latios. "
                        + "It cannot be changed afterward.");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.eon.latias",
                zh ? "选择拉帝亚斯" : "Choose Latias");
        add.accept("dialogue.incandescentveritycore.legendary_path.commission.eon.latios",
                zh ? "选择拉帝欧斯" : "Choose Latios");

        add.accept("minechat.incandescentveritycore.legendary_path.invitation",
                zh ? "尊敬的训练师！听闻您已经完成第五道馆主线，现在您已经有了接取神兽探索委托的资格，快到训练师协会看看吧！"
                        : "Esteemed Trainer! We hear you completed the fifth Gym story. "
                        + "You may now accept legendary exploration commissions, so please visit the Trainer Association!");
        add.accept("minechat.incandescentveritycore.legendary.mewtwo.0",
                zh ? "救命！%s！快来救我！" : "Help! %s! Please come quickly!");
        add.accept("minechat.incandescentveritycore.legendary.mewtwo.1",
                zh ? "我在研究所的克隆实验室里！" : "I am in the research institute's cloning laboratory!");
        add.accept("minechat.incandescentveritycore.legendary.birds.0",
                zh ? "%s！我查到三神鸟相关的资料了。" : "%s! I found records about the Legendary Birds.");
        add.accept("minechat.incandescentveritycore.legendary.birds.1",
                zh ? "熔岩之石、雷电之石和极寒之石可以合成传说中的漩涡之石。"
                        : "The Molten, Zap, and Arctic Stones can be combined into the legendary Vortex Stone.");
        add.accept("minechat.incandescentveritycore.legendary.birds.2",
                zh ? "在洛奇亚神殿使用漩涡之石，就能召唤洛奇亚！"
                        : "Use the Vortex Stone at Lugia Temple to summon Lugia!");
        add.accept("minechat.incandescentveritycore.legendary.celebi.invite",
                zh ? "%s，新任冠军，有空来一趟琉璃市精灵中心吗？我有件旧东西想交给你。"
                        : "%s, our new Champion, could you visit the Lapilaz City Pokemon Center? "
                        + "I have an old item for you.");
        add.accept("minechat.incandescentveritycore.legendary.celebi.photo.0",
                zh ? "%s，我把桐树林祠堂的照片发给你了。"
                        : "%s, I sent you a photo of the Ilex Shrine.");
        add.accept("minechat.incandescentveritycore.legendary.celebi.photo.1",
                zh ? "桐树林祠堂一般会生成在森林里哦！加油！"
                        : "Ilex Shrines usually appear in forests. Good luck!");
        add.accept("minechat.incandescentveritycore.legendary.crisis.0",
                zh ? "%s，不好了！快到琉璃市来！" : "%s, something terrible happened! Come to Lapilaz City quickly!");
        add.accept("minechat.incandescentveritycore.legendary.crisis.1",
                zh ? "固拉多和盖欧卡在琉璃市打起来了！"
                        : "Groudon and Kyogre are fighting in Lapilaz City!");
        add.accept("minechat.incandescentveritycore.legendary.reply.coming", zh ? "我马上来！" : "I am on my way!");

        add.accept("gui.incandescentveritycore.legendary.title", zh ? "神兽调查圣契档案" : "Legendary Covenant Archive");
        add.accept("gui.incandescentveritycore.legendary.subtitle",
                zh ? "训练师协会 · 传说委托" : "Trainer Association · Legendary Commissions");
        add.accept("gui.incandescentveritycore.legendary.tier_one", zh ? "一级神" : "Primary Legendaries");
        add.accept("gui.incandescentveritycore.legendary.tier_two",
                zh ? "二级神 · 幻之宝可梦及次级传说宝可梦" : "Secondary Legendaries and Mythical Pokemon");
        add.accept("gui.incandescentveritycore.legendary.tier_two_short", zh ? "二级神" : "SECONDARY");
        add.accept("gui.incandescentveritycore.legendary.tier.all", zh ? "全部等级" : "ALL TIERS");
        add.accept("gui.incandescentveritycore.legendary.tier.primary", zh ? "一级神" : "PRIMARY");
        add.accept("gui.incandescentveritycore.legendary.tier.secondary", zh ? "二级神" : "SECONDARY");
        add.accept("gui.incandescentveritycore.legendary.tier.mythical", zh ? "幻兽" : "MYTHICAL");
        add.accept("gui.incandescentveritycore.legendary.generation.all",
                zh ? "全部世代" : "ALL GENERATIONS");
        // The two arrays are parallel and indexed together. Index 0 gives the key generation.1
        // with the value 1 关都 in Chinese or GEN 1 · KANTO in English.
        String[] generationZh = {"关都", "城都", "丰缘", "神奥", "合众", "卡洛斯", "阿罗拉",
                "伽勒尔", "帕底亚"};
        String[] generationEn = {"KANTO", "JOHTO", "HOENN", "SINNOH", "UNOVA", "KALOS",
                "ALOLA", "GALAR", "PALDEA"};
        for (int index = 0; index < generationZh.length; index++) {
            add.accept("gui.incandescentveritycore.legendary.generation." + (index + 1), zh
                    ? (index + 1) + " " + generationZh[index]
                    : "GEN " + (index + 1) + " · " + generationEn[index]);
        }
        add.accept("gui.incandescentveritycore.legendary.chain_count",
                zh ? "任务链 · %s只" : "CHAIN · %s SPECIES");
        add.accept("gui.incandescentveritycore.legendary.search",
                zh ? "搜索神兽" : "Search legendary Pokemon");
        add.accept("gui.incandescentveritycore.legendary.search_hint",
                zh ? "输入名称或物种 ID" : "Name or species ID");
        add.accept("gui.incandescentveritycore.legendary.no_results",
                zh ? "没有匹配的神兽委托" : "No matching commissions");
        add.accept("gui.incandescentveritycore.legendary.status.accepted", zh ? "已接取" : "ACCEPTED");
        add.accept("gui.incandescentveritycore.legendary.status.completed", zh ? "已完成" : "COMPLETED");
        add.accept("gui.incandescentveritycore.legendary.status.available", zh ? "可接取" : "AVAILABLE");
        add.accept("gui.incandescentveritycore.legendary.status.unavailable", zh ? "不可接取" : "LOCKED");
        add.accept("gui.incandescentveritycore.legendary.status.in_development",
                zh ? "制作中" : "IN DEVELOPMENT");
        add.accept("gui.incandescentveritycore.legendary.status.config_required",
                zh ? "待补充配置" : "CONFIG REQUIRED");
        add.accept("gui.incandescentveritycore.legendary.development.body", zh
                ? "该神兽任务链仍在制作中，暂时无法接取。"
                : "This legendary quest chain is still in development and cannot be accepted yet.");
        add.accept("gui.incandescentveritycore.legendary.config_required.body", zh
                ? "任务流程已经注册，但仍缺少必要坐标、实体绑定或外部结构配置。补齐检查清单中的信息后才可接取。"
                : "The quest flow is registered, but required coordinates, entity bindings, "
                        + "or external structure configuration are still missing.");
        add.accept("gui.incandescentveritycore.legendary.unlock.panel",
                zh ? "解锁条件：已获得传说委托面板资格。"
                        : "Unlock: Gain access to the legendary commission board.");
        add.accept("gui.incandescentveritycore.legendary.unlock.fifth_gym",
                zh ? "解锁条件：完成第五道馆主线任务。"
                        : "Unlock: Complete the fifth Gym's main quest.");
        add.accept("gui.incandescentveritycore.legendary.unlock.fifth_gym_level_70",
                zh ? "解锁条件：完成第五道馆主线任务，且队伍中至少一只宝可梦达到 Lv.70。"
                        : "Unlock: Complete the fifth Gym's main quest and have a party Pokemon at Lv.70 or above.");
        add.accept("gui.incandescentveritycore.legendary.unlock.elite_four",
                zh ? "解锁条件：击败四天王。"
                        : "Unlock: Defeat the Elite Four.");
        add.accept("gui.incandescentveritycore.legendary.confirm.title",
                zh ? "确认接取委托" : "Confirm Commission");
        add.accept("gui.incandescentveritycore.legendary.confirm.body",
                zh ? "是否接取%s的神兽调查委托？" : "Accept the %s legendary investigation?");
        add.accept("gui.incandescentveritycore.legendary.confirm.chain_body",
                zh ? "查看%s任务链 · 共%s只神兽" : "View the %s chain · %s species");
        add.accept("gui.incandescentveritycore.legendary.confirm.accept",
                zh ? "确认接取" : "ACCEPT");
        add.accept("gui.incandescentveritycore.legendary.confirm.repeat_title",
                zh ? "再次接取委托" : "Repeat Commission");
        add.accept("gui.incandescentveritycore.legendary.confirm.repeat_body", zh
                ? "该任务链已完成。再次接取仅可重新获取相关神兽，不会重复获得任务奖励。"
                : "This quest chain is complete. Repeating it can grant its Pokemon again, "
                + "but no quest rewards will be awarded again.");
        add.accept("gui.incandescentveritycore.legendary.confirm.reaccept",
                zh ? "再次接取" : "ACCEPT AGAIN");
        add.accept("gui.incandescentveritycore.legendary.confirm.cancel", zh ? "返回" : "BACK");
        add.accept("gui.incandescentveritycore.legendary.confirm.reward",
                zh ? "首次完成奖励：%s" : "First-clear rewards: %s");
        add.accept("gui.incandescentveritycore.legendary.close", zh ? "关闭" : "CLOSE");
        add.accept("msg.incandescentveritycore.legendary.accepted",
                zh ? "已接取%s调查委托。" : "Accepted the %s investigation.");
        add.accept("msg.incandescentveritycore.legendary.reaccepted", zh
                ? "已再次接取%s调查委托；本次仅可重新获取神兽，不会获得任务奖励。"
                : "Accepted the %s investigation again. This run can grant its Pokemon, but not its quest rewards.");
        add.accept("msg.incandescentveritycore.legendary.already_accepted",
                zh ? "该神兽调查委托已经在当前任务列表中。"
                        : "That legendary investigation is already in your current quest list.");
        add.accept("msg.incandescentveritycore.legendary.unavailable",
                zh ? "该神兽调查委托当前不可接取。" : "That legendary investigation is currently unavailable.");
        add.accept("msg.incandescentveritycore.legendary.accept_failed",
                zh ? "未能接取该委托，请稍后重试。" : "The commission could not be accepted. Please try again.");
        add.accept("msg.incandescentveritycore.legendary.insufficient_funds",
                zh ? "余额不足，需要 %s 元。" : "Insufficient funds. You need %s CobbleDollars.");
        add.accept("msg.incandescentveritycore.legendary.paid",
                zh ? "已支付 %s 元。" : "Paid %s CobbleDollars.");
        add.accept("msg.incandescentveritycore.legendary.jirachi_dimension_missing",
                zh ? "梦境维度尚未加载，暂时无法进入。" : "The dream dimension is not loaded yet.");
        add.accept("msg.incandescentveritycore.legendary.jirachi_structure_missing", zh
                ? "未找到梦之岛结构模板，请检查 Mythical Exploration 数据包。"
                : "The Island of Dreams template is missing. Check the Mythical Exploration data pack.");
        add.accept("msg.incandescentveritycore.legendary.missing_regi_tablets",
                zh ? "需要把五块雷吉石板都带在背包中。" : "Bring all five Regi Tablets in your inventory.");
        add.accept("msg.incandescentveritycore.legendary.eon_choice_locked",
                zh ? "你已选择%s，无法更改。" : "You already chose %s and cannot change that choice.");
        add.accept("marker.incandescentveritycore.legendary.final_island",
                zh ? "最终岛屿" : "Faraway Island");
        add.accept("marker.incandescentveritycore.legendary.ocean_monument",
                zh ? "海底神殿" : "Ocean Monument");
        add.accept("marker.incandescentveritycore.legendary.lugia_temple",
                zh ? "洛奇亚神殿" : "Lugia Temple");
        add.accept("marker.incandescentveritycore.legendary.ecruteak",
                zh ? "缘朱市古塔" : "Ecruteak Towers");
        add.accept("marker.incandescentveritycore.legendary.southern_island",
                zh ? "南方岛屿" : "Southern Island");
        add.accept("marker.incandescentveritycore.legendary.snowpoint_temple",
                zh ? "雪峰神殿" : "Snowpoint Temple");
        add.accept("marker.incandescentveritycore.legendary.terra_cave",
                zh ? "火山洞穴" : "Terra Cave");
        add.accept("marker.incandescentveritycore.legendary.marine_cave",
                zh ? "海洋洞穴" : "Marine Cave");
        add.accept("marker.incandescentveritycore.legendary.crisis",
                zh ? "固拉多、盖欧卡" : "Groudon and Kyogre");
        add.accept("marker.incandescentveritycore.legendary.sky_pillar",
                zh ? "天空之柱" : "Sky Pillar");
        add.accept("marker.incandescentveritycore.legendary.birth_island",
                zh ? "诞生之岛" : "Birth Island");
        add.accept("gui.incandescentveritycore.legendary.reward.solo_mew",
                zh ? "棱镜克拉" : "Prismatic Carat");
        add.accept("gui.incandescentveritycore.legendary.reward.solo_mewtwo",
                zh ? "束缚装甲、金色王冠" : "Binding Armor and Golden Bottle Cap");
        add.accept("gui.incandescentveritycore.legendary.reward.chain_1",
                zh ? "10,000 元、经验糖果 XL ×3、棱镜克拉"
                        : "10,000 CobbleDollars, Exp. Candy XL x3, and Prismatic Carat");
        add.accept("gui.incandescentveritycore.legendary.reward.chain_2",
                zh ? "15,000 元、特性胶囊、暗影能量、金色王冠"
                        : "15,000 CobbleDollars, Ability Capsule, Shadow Energy, and Golden Bottle Cap");
        add.accept("gui.incandescentveritycore.legendary.reward.chain_3",
                zh ? "棱镜克拉、金色王冠" : "Prismatic Carat and Golden Bottle Cap");
        add.accept("gui.incandescentveritycore.legendary.reward.solo_celebi",
                zh ? "5,000 元、全复药 ×3" : "5,000 CobbleDollars and Full Restore x3");
        add.accept("gui.incandescentveritycore.legendary.reward.solo_latias",
                zh ? "棱镜克拉" : "Prismatic Carat");
        add.accept("gui.incandescentveritycore.legendary.reward.solo_latios",
                zh ? "棱镜克拉" : "Prismatic Carat");
        add.accept("gui.incandescentveritycore.legendary.reward.solo_jirachi",
                zh ? "满个体值基拉祈" : "Perfect-IV Jirachi");
        add.accept("gui.incandescentveritycore.legendary.reward.chain_4",
                zh ? "棱镜克拉、巨人核心、金色王冠"
                        : "Prismatic Carat, Titan Core, and Golden Bottle Cap");
        add.accept("gui.incandescentveritycore.legendary.reward.chain_5",
                zh ? "朱红色宝珠、靛蓝色宝珠、金色王冠 ×4"
                        : "Red Orb, Blue Orb, and Golden Bottle Cap x4");
        add.accept("gui.incandescentveritycore.legendary.reward.in_development",
                zh ? "尚未公布" : "To be announced");
        add.accept("reward.incandescentveritycore.legendary.chain_1.money",
                zh ? "10,000 元" : "10,000 CobbleDollars");
        add.accept("reward.incandescentveritycore.legendary.chain_2.money",
                zh ? "15,000 元" : "15,000 CobbleDollars");
        add.accept("reward.incandescentveritycore.legendary.solo_celebi.money",
                zh ? "5,000 元" : "5,000 CobbleDollars");

        add.accept("entity.incandescentveritycore.legendary.maxie", zh ? "赤焰松" : "Maxie");
        add.accept("entity.incandescentveritycore.legendary.archie", zh ? "水梧桐" : "Archie");
        add.accept("entity.incandescentveritycore.legendary.magma_grunt", zh ? "火岩队队员" : "Team Magma Grunt");
        add.accept("entity.incandescentveritycore.legendary.aqua_grunt", zh ? "水舰队队员" : "Team Aqua Grunt");
        add.accept("entity.incandescentveritycore.legendary.arcadia", zh ? "阿卡迪亚" : "Arcadia");
        add.accept("entity.incandescentveritycore.legendary.draconid", zh ? "流星之民" : "Draconid Trainer");
        add.accept("entity.incandescentveritycore.legendary.huangmeng", zh ? "荒梦" : "Huangmeng");
        add.accept("entity.incandescentveritycore.legendary.perarisu", zh ? "佩拉瑞斯" : "Perarisu");
        add.accept("entity.incandescentveritycore.legendary.sangbai", zh ? "桑白" : "Sangbai");

        // Each row holds a key fragment, the Chinese name and the English name, giving keys such
        // as legendary.incandescentveritycore.chienpao.name.
        String[][] portraitNames = {
                {"chienpao", "古剑豹", "Chien-Pao"}, {"tinglu", "古鼎鹿", "Ting-Lu"},
                {"chiyu", "古玉鱼", "Chi-Yu"}, {"wochien", "古简蜗", "Wo-Chien"},
                {"thundurus", "雷电云", "Thundurus"}, {"landorus", "土地云", "Landorus"},
                {"tornadus", "龙卷云", "Tornadus"}, {"enamorus", "眷恋云", "Enamorus"},
                {"fezandipiti", "吉雉鸡", "Fezandipiti"}, {"munkidori", "愿增猿", "Munkidori"},
                {"okidogi", "够赞狗", "Okidogi"}, {"galarian_moltres", "伽勒尔火焰鸟", "Galarian Moltres"},
                {"galarian_zapdos", "伽勒尔闪电鸟", "Galarian Zapdos"},
                {"galarian_articuno", "伽勒尔急冻鸟", "Galarian Articuno"},
                {"typenull", "属性：空", "Type: Null"}, {"silvally", "银伴战兽", "Silvally"},
                {"cosmog", "科斯莫古", "Cosmog"}, {"cosmoem", "科斯莫姆", "Cosmoem"},
                {"meltan", "美录坦", "Meltan"}, {"melmetal", "美录美塔", "Melmetal"},
                {"urshifu", "武道熊师", "Urshifu"}, {"kubfu", "熊徒弟", "Kubfu"}
        };
        for (String[] portraitName : portraitNames) {
            add.accept("legendary.incandescentveritycore." + portraitName[0] + ".name",
                    zh ? portraitName[1] : portraitName[2]);
        }
        // Each catalog entry gets its name and a derived quest title, for example the name plus
        // Investigation in English. That title is what single-entry generic chains show.
        for (var entry : CIVLegendaryQuestCatalog.all()) {
            String name = zh ? entry.zhName() : entry.enName();
            add.accept(entry.nameKey(), name);
            add.accept(entry.questTitleKey(), zh ? name + "调查委托" : name + " Investigation");
        }
    }

    /**
     * Prefixes the legendary_path dialogue key path, so tr("welcome") gives
     * dialogue.incandescentveritycore.legendary_path.welcome, matching the key added in
     * addTranslations.
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable("dialogue.incandescentveritycore.legendary_path." + path, args);
    }

    /**
     * Speaker names are translation keys, so they are resolved in the player's own language.
     */
    private static DialogueText receptionistSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.trainer_association_receptionist");
    }

    private static DialogueText jingliSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.prof_jingli");
    }

    private static DialogueText simonSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader");
    }

    private static DialogueText nurseJoySpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.nurse_joy");
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    /**
     * Counts the code points from 0x3400 to 0x9FFF in the line and gives 200 per character, with
     * at least 1000. Example: a 25-character line gives 5000, and a 3-character line gives 600,
     * which is raised to 1000. Other characters, such as punctuation outside that range, add
     * nothing.
     */
    private static int delayFor(String text) {
        long chineseCharacters = text.codePoints()
                .filter(codePoint -> codePoint >= 0x3400 && codePoint <= 0x9FFF).count();
        // 按中文字数预留展示时间，下限避免短句闪过。
        return (int) Math.max(1000, chineseCharacters * 200);
    }

    /**
     * Builds the voice or line id, so dialogueId("opening/welcome") gives
     * incandescentveritycore:dialogue/legendary_path/opening/welcome.
     */
    private static String dialogueId(String path) {
        return id("dialogue/legendary_path/" + path);
    }

    /**
     * Same namespace as id, but returns a ResourceLocation, as quest objectives need.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * String form used for quest and dialogue ids; the namespace must match the one in resource.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * 待开始的超梦战斗：目标实体及剩余等待 tick。
     */
    private record PendingMewtwoBattle(UUID encounterId, int remainingTicks) {
        /**
         * Returns a copy with the count lowered by one; the caller only calls it while the count
         * is above 1.
         */
        private PendingMewtwoBattle tick() {
            return new PendingMewtwoBattle(encounterId, remainingTicks - 1);
        }

        /**
         * Keeps the same encounter and resets the wait to MEWTWO_BATTLE_RETRY_DELAY_TICKS.
         */
        private PendingMewtwoBattle retry() {
            return new PendingMewtwoBattle(encounterId, MEWTWO_BATTLE_RETRY_DELAY_TICKS);
        }
    }
}
