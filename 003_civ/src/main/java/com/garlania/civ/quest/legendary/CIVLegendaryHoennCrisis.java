package com.garlania.civ.quest.legendary;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.common.EventBusSubscriber;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/// 传说任务的丰缘危机篇章：注册相关对话树，并记录待执行的对话与对战。
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {

    /**
     * A dialogue waiting to open for one player. It carries the actor role, the actor entity id,
     * the tree id, a phase label and a countdown in ticks.
     */
    private record PendingDialogue(LegendaryStoryActorRole role, UUID actorId, String dialogueId, String phase,
            int remainingTicks) {
        private PendingDialogue tick() {
            // Records are immutable, so the caller must put the returned copy back into its map
            // for the countdown to advance. Nothing stops the count at zero, so it can go below
            // zero if the caller keeps ticking.
            return new PendingDialogue(role, actorId, dialogueId, phase, remainingTicks - 1);
        }

        /// 重试时清除演员实体 ID，以便重新查找。
        private PendingDialogue retry() {
            // The reset value 28 is a literal that matches CAMERA_DELAY_TICKS; changing that
            // constant does not change the retry delay.
            return new PendingDialogue(role, null, dialogueId, phase, 28);
        }
    }

    private record PendingBattle(LegendaryStoryActorRole role, UUID actorId, int remainingTicks) {
        private PendingBattle tick() {
            return new PendingBattle(role, actorId, remainingTicks - 1);
        }

        private PendingBattle retry() {
            // Unlike a dialogue retry, a battle retry keeps actorId, so the same actor is used
            // again after 10 ticks. The literal matches BATTLE_RETRY_DELAY_TICKS but is not tied
            // to it.
            return new PendingBattle(role, actorId, 10);
        }
    }

    /**
     * A wild Rayquaza battle waiting to start, keyed by encounter id only and counted down like
     * the others.
     */
    private record PendingRayquazaBattle(UUID encounterId, int remainingTicks) {
        private PendingRayquazaBattle tick() {
            return new PendingRayquazaBattle(encounterId, remainingTicks - 1);
        }

        private PendingRayquazaBattle retry() {
            return new PendingRayquazaBattle(encounterId, 10);
        }
    }

    /**
     * Orb battles also carry the orb entity id and a phase, so a retry can reach the same orb.
     */
    private record PendingOrbLegendaryBattle(UUID encounterId, UUID orbEntityId, String phase, int remainingTicks) {
        private PendingOrbLegendaryBattle tick() {
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, remainingTicks - 1);
        }

        private PendingOrbLegendaryBattle retry() {
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, 10);
        }
    }

    /**
     * The tree and node a player is on in a sequenced dialogue, so the two ids are always stored
     * together.
     */
    private record ActiveDialogueNode(String dialogueId, String nodeId) {
    }

    /**
     * These are the trainer class ids for the battle actors; each story role that fights has its
     * own id.
     */
    public static final ResourceLocation MAXIE_TRAINER_CLASS = resource("legendary_maxie_battle_actor");
    public static final ResourceLocation ARCHIE_TRAINER_CLASS = resource("legendary_archie_battle_actor");
    public static final ResourceLocation DRACONID_1_TRAINER_CLASS = resource("legendary_draconid_1_battle_actor");
    public static final ResourceLocation DRACONID_2_TRAINER_CLASS = resource("legendary_draconid_2_battle_actor");
    public static final ResourceLocation DRACONID_3_TRAINER_CLASS = resource("legendary_draconid_3_battle_actor");
    /**
     * Every tree id is a full namespaced string. The same constant is passed to
     * DialogueTreeBuilder.create, so lookups and registration always agree.
     */
    public static final String TERRA_INTRO_DIALOGUE = "incandescentveritycore:legendary_terra_maxie_intro";
    public static final String TERRA_RETRY_DIALOGUE = "incandescentveritycore:legendary_terra_maxie_retry";
    public static final String TERRA_AFTER_DIALOGUE = "incandescentveritycore:legendary_terra_maxie_after";
    public static final String MARINE_INTRO_DIALOGUE = "incandescentveritycore:legendary_marine_archie_intro";
    public static final String MARINE_RETRY_DIALOGUE = "incandescentveritycore:legendary_marine_archie_retry";
    public static final String MARINE_ARCHIE_AFTER_DIALOGUE = "incandescentveritycore:legendary_marine_archie_after";
    public static final String MARINE_MAXIE_AFTER_DIALOGUE = "incandescentveritycore:legendary_marine_maxie_after";
    public static final String MARINE_ESCAPE_DIALOGUE = "incandescentveritycore:legendary_marine_escape";
    public static final String CRISIS_PROFESSOR_DIALOGUE = "incandescentveritycore:legendary_crisis_professor";
    public static final String CRISIS_MAXIE_DIALOGUE = "incandescentveritycore:legendary_crisis_maxie";
    public static final String CRISIS_COMMAND_DIALOGUE = "incandescentveritycore:legendary_crisis_command";
    public static final String CRISIS_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_crisis_arcadia";
    public static final String CRISIS_DEPART_DIALOGUE = "incandescentveritycore:legendary_crisis_depart";
    public static final String CRISIS_CONTEXT_PROFESSOR_DIALOGUE = "incandescentveritycore:legendary_crisis_context_professor";
    public static final String CRISIS_CONTEXT_MAXIE_DIALOGUE = "incandescentveritycore:legendary_crisis_context_maxie";
    public static final String CRISIS_CONTEXT_ARCHIE_DIALOGUE = "incandescentveritycore:legendary_crisis_context_archie";
    public static final String CRISIS_CONTEXT_XIAO_DIALOGUE = "incandescentveritycore:legendary_crisis_context_xiao";
    public static final String CRISIS_CONTEXT_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_crisis_context_arcadia";
    public static final String CRISIS_CONTEXT_HUANGMENG_DIALOGUE = "incandescentveritycore:legendary_crisis_context_huangmeng";
    public static final String CRISIS_CONTEXT_PERARISU_DIALOGUE = "incandescentveritycore:legendary_crisis_context_perarisu";
    public static final String CRISIS_CONTEXT_SANGBAI_DIALOGUE = "incandescentveritycore:legendary_crisis_context_sangbai";
    public static final String SKY_RAYQUAZA_DIALOGUE = "incandescentveritycore:legendary_sky_rayquaza";
    public static final String SKY_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_sky_arcadia";
    public static final String SKY_DRACONID_1_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_1";
    public static final String SKY_DRACONID_2_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_2";
    public static final String SKY_DRACONID_3_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_3";
    public static final String SKY_DRACONID_DEFEATED_DIALOGUE = "incandescentveritycore:legendary_sky_draconid_defeated";
    public static final String SKY_RAYQUAZA_LOCKED_DIALOGUE = "incandescentveritycore:legendary_sky_rayquaza_locked";
    public static final String SKY_RAYQUAZA_CHALLENGE_DIALOGUE = "incandescentveritycore:legendary_sky_rayquaza_challenge";
    public static final String BALANCE_RAYQUAZA_DIALOGUE = "incandescentveritycore:legendary_balance_rayquaza";
    public static final String BALANCE_ARCHIE_DIALOGUE = "incandescentveritycore:legendary_balance_archie";
    public static final String BALANCE_MAXIE_DIALOGUE = "incandescentveritycore:legendary_balance_maxie";
    public static final String BALANCE_XIAO_YAO_DIALOGUE = "incandescentveritycore:legendary_balance_xiao_yao";
    public static final String BALANCE_SANGBAI_DIALOGUE = "incandescentveritycore:legendary_balance_sangbai";
    public static final String BALANCE_ARCADIA_DIALOGUE = "incandescentveritycore:legendary_balance_arcadia";
    public static final String BALANCE_PROFESSOR_DIALOGUE = "incandescentveritycore:legendary_balance_professor";
    public static final String OBSERVER_DIALOGUE = "incandescentveritycore:legendary_weather_observer";
    /**
     * These tags mark entities that belong to the legendary encounters and battles.
     */
    public static final String RAYQUAZA_ENCOUNTER_TAG = "civ_legendary_rayquaza_encounter";
    public static final String GROUDON_BATTLE_TAG = "civ_legendary_groudon_battle";
    public static final String KYOGRE_BATTLE_TAG = "civ_legendary_kyogre_battle";
    private static final String CHAIN_ID = "chain_5";
    private static final String QUEST_ID = "incandescentveritycore:legendary_rayquaza";
    /**
     * All delays here are game ticks: 28 ticks is 1.4 s and 2 ticks is 0.1 s at the standard 20
     * ticks per second.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    private static final int BATTLE_START_DELAY_TICKS = 2;
    private static final int BATTLE_RETRY_DELAY_TICKS = 10;
    private static final int DRACONID_RETRY_DELAY_TICKS = 100;
    /**
     * This list is immutable and ordered 1, 2, 3, matching the three draconid trainer classes and
     * dialogues below.
     */
    private static final List<LegendaryStoryActorRole> DRACONID_ROLES = List.of(LegendaryStoryActorRole.SKY_PILLAR_DRACONID_1,
            LegendaryStoryActorRole.SKY_PILLAR_DRACONID_2, LegendaryStoryActorRole.SKY_PILLAR_DRACONID_3);
    /**
     * All state maps are ConcurrentHashMaps, which reject null keys and null values. Entries must
     * never be null, though a record inside an entry may hold a null field, as retry() does.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveDialogueNode> ACTIVE_SEQUENCE_DIALOGUE_NODES = new ConcurrentHashMap<>();
    private static final Map<UUID, String> ACTIVE_CRISIS_CONTEXT_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingRayquazaBattle> PENDING_RAYQUAZA_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingOrbLegendaryBattle> PENDING_ORB_BATTLES = new ConcurrentHashMap<>();
    /**
     * This map stores a Long per key. DRACONID_RETRY_DELAY_TICKS (100 ticks, five seconds at 20
     * ticks per second) is the matching delay.
     */
    private static final Map<UUID, Long> DRACONID_RETRY_AFTER = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> WEATHER_STATE = new ConcurrentHashMap<>();

    /**
     * This class is static-only and is never instantiated.
     */
    private CIVLegendaryHoennCrisis() {
    }

    /**
     * This registers every tree of this chapter. Registration is done group by group, with the
     * observer tree last.
     */
    public static void registerDialogues() {
        registerTerraDialogues();
        registerMarineDialogues();
        registerLapilazCrisisDialogues();
        registerSkyPillarDialogues();
        registerBalanceDialogues();
        DialogueTreeBuilder observer = DialogueTreeBuilder.create(OBSERVER_DIALOGUE).npc(narrator());
        // The observer tree has one node, and its only choice closes the dialogue without firing
        // any event.
        observer.node("wait").say(tr("observer"), dialogueId("observer"))
                .choice("close", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(observer.build());
    }

    private static void registerTerraDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(TERRA_INTRO_DIALOGUE).npc(maxieSpeaker());
        // Each autoNext names the id of the next node in the same tree. Renaming a node means
        // updating the autoNext that points to it, or the chain stops there.
        intro.node("awaken").say(tr("terra.awaken"), dialogueId("terra/awaken")).delay(1800).autoNext("awaken_goal");
        intro.node("awaken_goal").say(tr("terra.awaken_goal"), dialogueId("terra/awaken_goal")).delay(2000).autoNext("world");
        intro.node("world").say(tr("terra.world"), dialogueId("terra/world")).delay(2600).autoNext("orb");
        intro.node("orb").say(tr("terra.orb"), dialogueId("terra/orb")).delay(1400).autoNext("orb_dormant");
        intro.node("orb_dormant").say(tr("terra.orb_dormant"), dialogueId("terra/orb_dormant")).delay(2400).autoNext("orb_seek");
        intro.node("orb_seek").say(tr("terra.orb_seek"), dialogueId("terra/orb_seek")).delay(2200).autoNext("orb_brought");
        intro.node("orb_brought").say(tr("terra.orb_brought"), dialogueId("terra/orb_brought")).delay(1800).autoNext("power");
        intro.node("power").say(tr("terra.power"), dialogueId("terra/power")).delay(2000).autoNext("power_show");
        intro.node("power_show").say(tr("terra.power_show"), dialogueId("terra/power_show")).delay(1400).autoNext("power_all");
        intro.node("power_all").say(tr("terra.power_all"), dialogueId("terra/power_all")).delay(2000).autoNext("roar");
        // This node alone sets Groudon as the speaker, for the roar line. The tree default stays
        // Maxie.
        intro.node("roar").speaker(groudonSpeaker()).say(tr("pokemon.roar"), dialogueId("terra/groudon_roar")).delay(1800).autoNext("confused");
        intro.node("confused").say(tr("terra.confused"), dialogueId("terra/confused")).delay(1400).autoNext("confused_what");
        intro.node("confused_what").say(tr("terra.confused_what"), dialogueId("terra/confused_what")).delay(1400).autoNext("confused_orb");
        intro.node("confused_orb").say(tr("terra.confused_orb"), dialogueId("terra/confused_orb")).delay(2000).autoNext("accuse");
        intro.node("accuse").say(tr("terra.accuse"), dialogueId("terra/accuse")).delay(1400).autoNext("accuse_seen");
        intro.node("accuse_seen").say(tr("terra.accuse_seen"), dialogueId("terra/accuse_seen")).delay(2400).autoNext("accuse_understand");
        intro.node("accuse_understand").say(tr("terra.accuse_understand"), dialogueId("terra/accuse_understand")).delay(1400).autoNext("accuse_trick");
        // The last intro node offers only one choice, so the intro always ends by starting the
        // Maxie battle. This path calls beginTrainerBattle directly, while the retry tree uses
        // queueTrainerBattle.
        intro.node("accuse_trick").say(tr("terra.accuse_trick"), dialogueId("terra/accuse_trick"))
                .choice("deny", tr("terra.choice.deny"), choice -> choice
                        .addEvents((player, npc) -> beginTrainerBattle(player, LegendaryStoryActorRole.TERRA_MAXIE))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder retry = DialogueTreeBuilder.create(TERRA_RETRY_DIALOGUE).npc(maxieSpeaker());
        // "later" closes with no event, so no battle is queued for that player.
        retry.node("retry").say(tr("terra.retry"), dialogueId("terra/retry"))
                .choice("fight", tr("choice.fight"), choice -> choice
                        .addEvents((player, npc) -> queueTrainerBattle(player, LegendaryStoryActorRole.TERRA_MAXIE))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(retry.build());

        DialogueTreeBuilder after = DialogueTreeBuilder.create(TERRA_AFTER_DIALOGUE).npc(maxieSpeaker());
        after.node("reason").say(tr("terra.after.reason"), dialogueId("terra/after/reason")).delay(2200).autoNext("reason_confirm");
        after.node("reason_confirm").say(tr("terra.after.reason_confirm"), dialogueId("terra/after/reason_confirm")).delay(1800).autoNext("leave");
        after.node("leave").say(tr("terra.after.leave"), dialogueId("terra/after/leave")).delay(2400).autoNext("leave_farewell");
        // finishTerraAftermath runs only from this choice, after every autoNext line has played.
        after.node("leave_farewell").say(tr("terra.after.leave_farewell"), dialogueId("terra/after/leave_farewell"))
                .choice("continue", tr("choice.continue"), choice -> choice
                        .addEvents((player, npc) -> finishTerraAftermath(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(after.build());
    }

    private static void registerMarineDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(MARINE_INTRO_DIALOGUE).npc(archieSpeaker());
        intro.node("awaken").say(tr("marine.awaken"), dialogueId("marine/awaken")).delay(2400).autoNext("origin");
        intro.node("origin").say(tr("marine.origin"), dialogueId("marine/origin")).delay(1800).autoNext("origin_world");
        intro.node("origin_world").say(tr("marine.origin_world"), dialogueId("marine/origin_world")).delay(2600).autoNext("beautiful");
        intro.node("beautiful").say(tr("marine.beautiful"), dialogueId("marine/beautiful")).delay(1400).autoNext("beautiful_sleeping");
        intro.node("beautiful_sleeping").say(tr("marine.beautiful_sleeping"), dialogueId("marine/beautiful_sleeping")).delay(2000).autoNext("beautiful_kyogre");
        intro.node("beautiful_kyogre").say(tr("marine.beautiful_kyogre"), dialogueId("marine/beautiful_kyogre")).delay(2000).autoNext("beautiful_waited");
        intro.node("beautiful_waited").say(tr("marine.beautiful_waited"), dialogueId("marine/beautiful_waited")).delay(2000).autoNext("intruder");
        intro.node("intruder").say(tr("marine.intruder"), dialogueId("marine/intruder")).delay(2200).autoNext("intruder_irrelevant");
        intro.node("intruder_irrelevant").say(tr("marine.intruder_irrelevant"), dialogueId("marine/intruder_irrelevant")).delay(2400).autoNext("intruder_disappear");
        intro.node("intruder_disappear").say(tr("marine.intruder_disappear"), dialogueId("marine/intruder_disappear"))
                .choice("deny", tr("marine.choice.deny"), choice -> choice
                        .addEvents((player, npc) -> beginTrainerBattle(player, LegendaryStoryActorRole.MARINE_ARCHIE))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder retry = DialogueTreeBuilder.create(MARINE_RETRY_DIALOGUE).npc(archieSpeaker());
        retry.node("retry").say(tr("marine.retry"), dialogueId("marine/retry"))
                .choice("fight", tr("choice.fight"), choice -> choice
                        .addEvents((player, npc) -> queueTrainerBattle(player, LegendaryStoryActorRole.MARINE_ARCHIE))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(retry.build());

        DialogueTreeBuilder after = DialogueTreeBuilder.create(MARINE_ARCHIE_AFTER_DIALOGUE).npc(archieSpeaker());
        after.node("praise").say(tr("marine.after.praise"), dialogueId("marine/after/praise")).delay(1800).autoNext("praise_talent");
        after.node("praise_talent").say(tr("marine.after.praise_talent"), dialogueId("marine/after/praise_talent")).delay(1800).autoNext("orb");
        after.node("orb").say(tr("marine.after.orb"), dialogueId("marine/after/orb")).delay(1400).autoNext("orb_possess");
        after.node("orb_possess").say(tr("marine.after.orb_possess"), dialogueId("marine/after/orb_possess")).delay(1800).autoNext("orb_reveal");
        // The narrator speaks the orb reveal and light lines. The roar line then switches to
        // Kyogre.
        after.node("orb_reveal").speaker(narrator()).say(tr("marine.after.orb_reveal"), dialogueId("marine/after/orb_reveal")).delay(1800).autoNext("light");
        after.node("light").speaker(narrator()).say(tr("marine.after.light"), dialogueId("marine/after/light")).delay(2000).autoNext("roar");
        after.node("roar").speaker(kyogreSpeaker()).say(tr("pokemon.roar"), dialogueId("marine/kyogre_roar")).delay(1800).autoNext("deny");
        // After the Kyogre roar, each node names Archie again explicitly instead of relying on the
        // tree default.
        after.node("deny").speaker(archieSpeaker()).say(tr("marine.after.deny"), dialogueId("marine/after/deny")).delay(1800).autoNext("deny_orb");
        after.node("deny_orb").speaker(archieSpeaker()).say(tr("marine.after.deny_orb"), dialogueId("marine/after/deny_orb")).delay(1800).autoNext("weather");
        after.node("weather").speaker(archieSpeaker()).say(tr("marine.after.weather"), dialogueId("marine/after/weather")).delay(1800).autoNext("weather_rain");
        after.node("weather_rain").speaker(archieSpeaker()).say(tr("marine.after.weather_rain"), dialogueId("marine/after/weather_rain")).delay(1600).autoNext("weather_expected");
        after.node("weather_expected").speaker(archieSpeaker()).say(tr("marine.after.weather_expected"), dialogueId("marine/after/weather_expected")).delay(1800).autoNext("weather_purpose");
        after.node("weather_purpose").speaker(archieSpeaker()).say(tr("marine.after.weather_purpose"), dialogueId("marine/after/weather_purpose")).delay(2000).autoNext("weather_danger");
        after.node("weather_danger").speaker(archieSpeaker()).say(tr("marine.after.weather_danger"), dialogueId("marine/after/weather_danger")).delay(2200).autoNext("weather_impossible");
        // The Archie after-tree ends with a plain close. The Marine aftermath is triggered from
        // the escape tree instead.
        after.node("weather_impossible").speaker(archieSpeaker()).say(tr("marine.after.weather_impossible"), dialogueId("marine/after/weather_impossible"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(after.build());

        DialogueTreeBuilder maxie = DialogueTreeBuilder.create(MARINE_MAXIE_AFTER_DIALOGUE).npc(maxieSpeaker());
        maxie.node("blame").say(tr("marine.maxie.blame"), dialogueId("marine/maxie/blame")).delay(1800).autoNext("blame_archie");
        maxie.node("blame_archie").say(tr("marine.maxie.blame_archie"), dialogueId("marine/maxie/blame_archie")).delay(2000).autoNext("flood");
        maxie.node("flood").say(tr("marine.maxie.flood"), dialogueId("marine/maxie/flood")).delay(2000).autoNext("flood_world");
        maxie.node("flood_world").say(tr("marine.maxie.flood_world"), dialogueId("marine/maxie/flood_world")).delay(1800).autoNext("flood_continents");
        // Maxie's reaction tree also closes without events, so reaching its end changes no quest
        // state here.
        maxie.node("flood_continents").say(tr("marine.maxie.flood_continents"), dialogueId("marine/maxie/flood_continents"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(maxie.build());

        DialogueTreeBuilder escape = DialogueTreeBuilder.create(MARINE_ESCAPE_DIALOGUE).npc(archieSpeaker());
        escape.node("deny").say(tr("marine.escape.deny"), dialogueId("marine/escape/deny")).delay(1500).autoNext("deny_blame");
        escape.node("deny_blame").say(tr("marine.escape.deny_blame"), dialogueId("marine/escape/deny_blame")).delay(1800).autoNext("deny_magma");
        escape.node("deny_magma").say(tr("marine.escape.deny_magma"), dialogueId("marine/escape/deny_magma")).delay(1800).autoNext("deny_groudon");
        escape.node("deny_groudon").say(tr("marine.escape.deny_groudon"), dialogueId("marine/escape/deny_groudon")).delay(2000).autoNext("argument");
        escape.node("argument").say(tr("marine.escape.argument"), dialogueId("marine/escape/argument")).delay(1800).autoNext("argument_look");
        escape.node("argument_look").say(tr("marine.escape.argument_look"), dialogueId("marine/escape/argument_look")).delay(2000).autoNext("leave");
        // Maxie speaks the final escape line inside Archie's tree. The line takes the player's
        // name as an argument, so the translation for marine.escape.leave needs a slot for it.
        escape.node("leave").speaker(maxieSpeaker())
                .say(tr("marine.escape.leave", DialogueText.DialogueArg.playerName()), dialogueId("marine/escape/leave"))
                .choice("continue", tr("choice.continue"), choice -> choice
                        .addEvents((player, npc) -> finishMarineAftermath(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(escape.build());
    }

}
