package com.garlania.civ.quest.legendary;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/**
 * Registers the Hoenn crisis dialogue trees and picks which tree a story actor opens. Every tree
 * id built here must match a string returned by getActorDialogueId, or that actor opens nothing.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {

    /**
     * Builds the crisis-phase trees. Each chain of timed nodes ends in a node with a closing
     * choice, so the player always has an explicit way out of the last line.
     */
    private static void registerLapilazCrisisDialogues() {
        DialogueTreeBuilder professor = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_professor").npc(professorSpeaker());
        // Every autoNext target must be a node name declared in the same tree. A misspelled name
        // breaks the chain at that point.
        professor.node("balance").say(tr("crisis.professor.balance"), dialogueId("crisis/professor/balance")).delay(2000).autoNext("balance_breaking");
        professor.node("balance_breaking").say(tr("crisis.professor.balance_breaking"), dialogueId("crisis/professor/balance_breaking")).delay(2000).autoNext("destroyed");
        professor.node("destroyed").say(tr("crisis.professor.destroyed"), dialogueId("crisis/professor/destroyed")).delay(1800).autoNext("destroyed_world");
        professor.node("destroyed_world").say(tr("crisis.professor.destroyed_world"), dialogueId("crisis/professor/destroyed_world"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(professor.build());

        DialogueTreeBuilder maxie = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_maxie").npc(maxieSpeaker());
        maxie.node("understand").say(tr("crisis.maxie.understand"), dialogueId("crisis/maxie/understand")).delay(1800).autoNext("understand_disaster");
        maxie.node("understand_disaster").say(tr("crisis.maxie.understand_disaster"), dialogueId("crisis/maxie/understand_disaster")).delay(2000).autoNext("understand_hurry");
        maxie.node("understand_hurry").say(tr("crisis.maxie.understand_hurry"), dialogueId("crisis/maxie/understand_hurry")).delay(1600).autoNext("understand_control");
        maxie.node("understand_control").say(tr("crisis.maxie.understand_control"), dialogueId("crisis/maxie/understand_control")).delay(2000).autoNext("responsibility");
        maxie.node("responsibility").say(tr("crisis.maxie.responsibility", DialogueText.DialogueArg.playerName()), dialogueId("crisis/maxie/responsibility")).delay(1800).autoNext("responsibility_admit");
        maxie.node("responsibility_admit").say(tr("crisis.maxie.responsibility_admit"), dialogueId("crisis/maxie/responsibility_admit")).delay(2000).autoNext("helpless");
        maxie.node("helpless").say(tr("crisis.maxie.helpless"), dialogueId("crisis/maxie/helpless")).delay(2200).autoNext("helpless_watch");
        maxie.node("helpless_watch").say(tr("crisis.maxie.helpless_watch"), dialogueId("crisis/maxie/helpless_watch")).delay(2000).autoNext("helpless_duty");
        maxie.node("helpless_duty").say(tr("crisis.maxie.helpless_duty"), dialogueId("crisis/maxie/helpless_duty"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(maxie.build());

        // The command and depart trees reuse the professor as the speaker, even though their text
        // keys sit under crisis.command.
        DialogueTreeBuilder command = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_command").npc(professorSpeaker());
        command.node("hope").say(tr("crisis.command.hope"), dialogueId("crisis/command/hope")).delay(1400).autoNext("hope_rayquaza");
        command.node("hope_rayquaza").say(tr("crisis.command.hope_rayquaza"), dialogueId("crisis/command/hope_rayquaza")).delay(2200).autoNext("hope_arcadia");
        command.node("hope_arcadia").say(tr("crisis.command.hope_arcadia"), dialogueId("crisis/command/hope_arcadia"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(command.build());

        DialogueTreeBuilder arcadia = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_arcadia").npc(arcadiaSpeaker());
        arcadia.node("answer").say(tr("crisis.arcadia.answer"), dialogueId("crisis/arcadia/answer"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(arcadia.build());

        DialogueTreeBuilder depart = DialogueTreeBuilder.create("incandescentveritycore:legendary_crisis_depart").npc(professorSpeaker());
        depart.node("depart").say(tr("crisis.command.depart", DialogueText.DialogueArg.playerName()), dialogueId("crisis/command/depart"))
                .delay(2200).autoNext("depart_hold");
        depart.node("depart_hold").say(tr("crisis.command.depart_hold"), dialogueId("crisis/command/depart_hold"))
                .choice("leave", tr("choice.depart"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(depart.build());

        // One single-line tree per Lapilaz actor. getActorDialogueId serves these only in the
        // reach_sky_pillar phase, through crisisContextDialogue.
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_professor", LegendaryStoryActorRole.LAPILAZ_PROFESSOR, "crisis.context.professor");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_maxie", LegendaryStoryActorRole.LAPILAZ_MAXIE, "crisis.context.maxie");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_archie", LegendaryStoryActorRole.LAPILAZ_ARCHIE, "crisis.context.archie");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_xiao", LegendaryStoryActorRole.LAPILAZ_XIAO_YAO, "crisis.context.xiao");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_arcadia", LegendaryStoryActorRole.LAPILAZ_ARCADIA, "crisis.context.arcadia");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_huangmeng", LegendaryStoryActorRole.LAPILAZ_HUANGMENG, "crisis.context.huangmeng");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_perarisu", LegendaryStoryActorRole.LAPILAZ_PERARISU, "crisis.context.perarisu");
        registerContextDialogue("incandescentveritycore:legendary_crisis_context_sangbai", LegendaryStoryActorRole.LAPILAZ_SANGBAI, "crisis.context.sangbai");
    }

    /**
     * The speaker name comes from the role's own translation key. The dialogue id is the
     * translation path with dots turned into slashes, for example "crisis.context.maxie" becomes
     * "crisis/context/maxie".
     */
    private static void registerContextDialogue(String id, LegendaryStoryActorRole role, String translationPath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(DialogueText.translatable(role.translationKey()));
        tree.node("context").say(tr(translationPath, DialogueText.DialogueArg.playerName()), dialogueId(translationPath.replace('.', '/')))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    private static void registerSkyPillarDialogues() {
        registerDraconidDialogue("incandescentveritycore:legendary_sky_draconid_1", LegendaryStoryActorRole.SKY_PILLAR_DRACONID_1, "sky.draconid.1");
        registerDraconidDialogue("incandescentveritycore:legendary_sky_draconid_2", LegendaryStoryActorRole.SKY_PILLAR_DRACONID_2, "sky.draconid.2");
        registerDraconidDialogue("incandescentveritycore:legendary_sky_draconid_3", LegendaryStoryActorRole.SKY_PILLAR_DRACONID_3, "sky.draconid.3");

        DialogueTreeBuilder draconidDefeated = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_draconid_defeated").npc(draconidSpeaker());
        draconidDefeated.node("passed").say(tr("sky.draconid.passed"), dialogueId("sky/draconid/passed"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(draconidDefeated.build());

        DialogueTreeBuilder locked = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_rayquaza_locked").npc(rayquazaSpeaker());
        // The tree's npc is Rayquaza, but this node is voiced by the narrator. It is shown while
        // any Draconid is still undefeated.
        locked.node("wait").speaker(narrator()).say(tr("sky.rayquaza.locked"), dialogueId("sky/rayquaza/locked"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(locked.build());

        DialogueTreeBuilder rayquaza = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_rayquaza").npc(rayquazaSpeaker());
        rayquaza.node("roar").say(tr("sky.rayquaza.roar"), dialogueId("sky/rayquaza/roar")).delay(1800).autoNext("gift");
        rayquaza.node("gift").speaker(narrator()).say(tr("sky.rayquaza.gift"), dialogueId("sky/rayquaza/gift")).delay(1800).autoNext("gift_received");
        // The meteorite is granted only when the player picks "receive". Closing the dialogue any
        // other way grants nothing.
        rayquaza.node("gift_received").speaker(narrator()).say(tr("sky.rayquaza.gift_received"), dialogueId("sky/rayquaza/gift_received"))
                .choice("receive", tr("choice.receive"), choice -> choice.addEvents(CIVLegendaryHoennCrisis::grantDeoxysMeteorite).close());
        ArcQuestAPI.registerDialogueTree(rayquaza.build());

        DialogueTreeBuilder arcadia = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_arcadia").npc(arcadiaSpeaker());
        arcadia.node("trial").say(tr("sky.arcadia.trial", DialogueText.DialogueArg.playerName()), dialogueId("sky/arcadia/trial"))
                .delay(2200).autoNext("trial_accepted");
        arcadia.node("trial_accepted").say(tr("sky.arcadia.trial_accepted"), dialogueId("sky/arcadia/trial_accepted"))
                .delay(2000).autoNext("return");
        arcadia.node("return").say(tr("sky.arcadia.return"), dialogueId("sky/arcadia/return")).delay(1800).autoNext("return_city");
        arcadia.node("return_city").say(tr("sky.arcadia.return_city"), dialogueId("sky/arcadia/return_city"))
                .choice("return", tr("choice.return"), choice -> choice.addEvents((player, npc) -> completeSkyPillarTrial(player)).close());
        ArcQuestAPI.registerDialogueTree(arcadia.build());

        DialogueTreeBuilder challenge = DialogueTreeBuilder.create("incandescentveritycore:legendary_sky_rayquaza_challenge").npc(rayquazaSpeaker());
        // Only "fight" spawns the encounter. "later" just closes the dialogue and changes no
        // state.
        challenge.node("challenge").say(tr("sky.rayquaza.challenge"), dialogueId("sky/rayquaza/challenge"))
                .choice("fight", tr("choice.fight"), choice -> choice.addEvents(CIVLegendaryHoennCrisis::spawnRayquazaEncounter).close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(challenge.build());
    }

    /**
     * Shared builder for the three Draconid trainers. Picking "fight" queues a trainer battle for
     * that role.
     */
    private static void registerDraconidDialogue(String id, LegendaryStoryActorRole role, String translationPath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(draconidSpeaker());
        // The voice id is built from the role name, not from translationPath. For example,
        // SKY_PILLAR_DRACONID_1 gives "sky/draconid/sky_pillar_draconid_1". Renaming an enum
        // constant therefore changes this id.
        tree.node("trial").say(tr(translationPath, DialogueText.DialogueArg.playerName()), dialogueId("sky/draconid/" + role.name().toLowerCase()))
                .choice("fight", tr("sky.draconid.choice"), choice -> choice.addEvents((player, npc) -> queueTrainerBattle(player, role)).close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    private static void registerBalanceDialogues() {
        DialogueTreeBuilder rayquaza = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_rayquaza").npc(rayquazaSpeaker());
        rayquaza.node("roar").say(tr("balance.rayquaza.roar"), dialogueId("balance/rayquaza/roar")).delay(1800).autoNext("ancients");
        // This node switches speaker mid-tree, so one tree covers Rayquaza, the ancients and the
        // narrator.
        rayquaza.node("ancients").speaker(groudonKyogreSpeaker()).say(tr("balance.ancients.leave"), dialogueId("balance/ancients/leave"))
                .delay(2400).autoNext("rayquaza_leave");
        // resolveLapilazPokemonScene runs only on this final choice, after the whole chain has
        // played.
        rayquaza.node("rayquaza_leave").speaker(narrator()).say(tr("balance.ancients.rayquaza_leave"), dialogueId("balance/ancients/rayquaza_leave"))
                .choice("continue", tr("choice.continue"), choice -> choice.addEvents((player, npc) -> resolveLapilazPokemonScene(player)).close());
        ArcQuestAPI.registerDialogueTree(rayquaza.build());

        DialogueTreeBuilder archie = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_archie").npc(archieSpeaker());
        archie.node("weather").say(tr("balance.archie.weather"), dialogueId("balance/archie/weather")).delay(2000).autoNext("weather_normal");
        archie.node("weather_normal").say(tr("balance.archie.weather_normal"), dialogueId("balance/archie/weather_normal")).delay(1800).autoNext("weather_meaning");
        archie.node("weather_meaning").say(tr("balance.archie.weather_meaning"), dialogueId("balance/archie/weather_meaning")).delay(2000).autoNext("weather_insignificant");
        archie.node("weather_insignificant").say(tr("balance.archie.weather_insignificant"), dialogueId("balance/archie/weather_insignificant")).delay(2000).autoNext("lesson");
        archie.node("lesson").say(tr("balance.archie.lesson", DialogueText.DialogueArg.playerName()), dialogueId("balance/archie/lesson")).delay(2200).autoNext("lesson_orbs");
        archie.node("lesson_orbs").say(tr("balance.archie.lesson_orbs"), dialogueId("balance/archie/lesson_orbs")).delay(2200).autoNext("lesson_recognition");
        archie.node("lesson_recognition").say(tr("balance.archie.lesson_recognition"), dialogueId("balance/archie/lesson_recognition")).delay(2200).autoNext("lesson_guard");
        archie.node("lesson_guard").say(tr("balance.archie.lesson_guard"), dialogueId("balance/archie/lesson_guard"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(archie.build());

        DialogueTreeBuilder maxie = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_maxie").npc(maxieSpeaker());
        maxie.node("orbs").say(tr("balance.maxie.orbs", DialogueText.DialogueArg.playerName()), dialogueId("balance/maxie/orbs")).delay(2000).autoNext("orbs_leave");
        maxie.node("orbs_leave").say(tr("balance.maxie.orbs_leave"), dialogueId("balance/maxie/orbs_leave")).delay(2000).autoNext("escape");
        maxie.node("escape").say(tr("balance.maxie.escape"), dialogueId("balance/maxie/escape")).delay(1800).autoNext("received");
        maxie.node("received").speaker(narrator()).say(tr("balance.orbs.received"), dialogueId("balance/orbs/received"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(maxie.build());

        registerSingleSpeaker("incandescentveritycore:legendary_balance_xiao_yao", xiaoYaoSpeaker(), "balance.xiao", "balance/xiao");
        DialogueTreeBuilder sangbai = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_sangbai").npc(sangbaiSpeaker());
        sangbai.node("complain").say(tr("balance.sangbai"), dialogueId("balance/sangbai")).delay(1800).autoNext("complain_danger");
        sangbai.node("complain_danger").say(tr("balance.sangbai_danger"), dialogueId("balance/sangbai_danger"))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(sangbai.build());
        registerSingleSpeaker("incandescentveritycore:legendary_balance_arcadia", arcadiaSpeaker(), "balance.arcadia", "balance/arcadia");

        DialogueTreeBuilder professor = DialogueTreeBuilder.create("incandescentveritycore:legendary_balance_professor").npc(professorSpeaker());
        // Choosing "finish" here is the only place in the shown code that completes the
        // restore_balance phase.
        professor.node("finish").say(tr("balance.professor"), dialogueId("balance/professor"))
                .choice("finish", tr("choice.continue"), choice -> choice.addEvents((player, npc) -> completePhase(player, "restore_balance")).close());
        ArcQuestAPI.registerDialogueTree(professor.build());
    }

    /**
     * Unlike registerContextDialogue, the voice id path is passed in separately rather than
     * derived from the translation path.
     */
    private static void registerSingleSpeaker(String id, DialogueText speaker, String translationPath, String nodePath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(speaker);
        tree.node("line").say(tr(translationPath, DialogueText.DialogueArg.playerName()), dialogueId(nodePath))
                .choice("continue", tr("choice.continue"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Returns the dialogue tree id for an actor given the player's tracked phase, or null when
     * that actor has nothing to say in the current phase. The order of the phase checks inside
     * each case decides which tree wins.
     */
    public static String getActorDialogueId(ServerPlayer player, LegendaryStoryActorRole role) {
        return switch (role) {
            // Maxie gives the intro while the cave is under investigation and the retry line
            // during defeat_maxie. In any other phase he gives nothing.
            case TERRA_MAXIE -> isTrackedPhase(player, "investigate_terra_cave")
                    ? "incandescentveritycore:legendary_terra_maxie_intro"
                    : isTrackedPhase(player, "defeat_maxie")
                    ? "incandescentveritycore:legendary_terra_maxie_retry"
                    : null;
            case MARINE_ARCHIE -> isTrackedPhase(player, "investigate_marine_cave")
                    ? "incandescentveritycore:legendary_marine_archie_intro"
                    : isTrackedPhase(player, "defeat_archie")
                    ? "incandescentveritycore:legendary_marine_archie_retry"
                    : null;
            case TERRA_MAGMA_GRUNT -> isTrackedPhase(player, "investigate_terra_cave", "defeat_maxie")
                    ? "incandescentveritycore:legendary_weather_observer"
                    : null;
            case MARINE_AQUA_GRUNT, MARINE_MAXIE -> isTrackedPhase(player, "investigate_marine_cave", "defeat_archie")
                    ? "incandescentveritycore:legendary_weather_observer"
                    : null;
            // Every Lapilaz actor shares these branches. Whichever one the player talks to, crisis
            // and balance open the same tree. This list must stay in step with
            // isLapilazCrisisActor.
            case LAPILAZ_PROFESSOR, LAPILAZ_MAXIE, LAPILAZ_ARCHIE,
                    LAPILAZ_XIAO_YAO, LAPILAZ_ARCADIA, LAPILAZ_PERARISU,
                    LAPILAZ_HUANGMENG, LAPILAZ_SANGBAI -> {
                // The camera focuses on the professor when he is found, but the tree opens even if
                // he is not.
                if (isTrackedPhase(player, "lapilaz_crisis")) {
                    LegendaryStoryActorEntity professor = findActor(player, LegendaryStoryActorRole.LAPILAZ_PROFESSOR);
                    if (professor != null) {
                        focus(player, professor);
                    }
                    yield "incandescentveritycore:legendary_crisis_professor";
                }
                // Rayquaza is focused only if a matching scene Pokémon exists. The balance tree is
                // returned either way.
                if (isTrackedPhase(player, "restore_balance")) {
                    PokemonEntity rayquaza = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryLapilazRayquaza);
                    if (rayquaza != null) {
                        focus(player, rayquaza);
                    }
                    yield "incandescentveritycore:legendary_balance_rayquaza";
                }
                // Only in reach_sky_pillar does each actor get its own context tree.
                yield isTrackedPhase(player, "reach_sky_pillar")
                        ? crisisContextDialogue(role)
                        : null;
            }
            // The Arcadia actor at the Sky Pillar serves the Rayquaza trees. It focuses the Sky
            // Pillar Rayquaza, and the full tree is withheld until all Draconids are beaten.
            case SKY_PILLAR_ARCADIA -> {
                if (!isTrackedPhase(player, "reach_sky_pillar")) {
                    yield null;
                }
                PokemonEntity rayquaza = findScenePokemon(player, CobblemonPokemonUtils::isLegendarySkyPillarRayquaza);
                if (rayquaza != null) {
                    focus(player, rayquaza);
                }
                yield allDraconidsDefeated(player)
                        ? "incandescentveritycore:legendary_sky_rayquaza"
                        : "incandescentveritycore:legendary_sky_rayquaza_locked";
            }
            // resolve_rayquaza is checked first, so in that phase every Draconid gives the
            // defeated line whatever its own battle state. In reach_sky_pillar the result depends
            // on that role's defeat.
            case SKY_PILLAR_DRACONID_1, SKY_PILLAR_DRACONID_2, SKY_PILLAR_DRACONID_3 ->
                    isTrackedPhase(player, "resolve_rayquaza")
                    ? "incandescentveritycore:legendary_sky_draconid_defeated"
                    : isTrackedPhase(player, "reach_sky_pillar")
                    ? (isDraconidDefeated(player, role)
                    ? "incandescentveritycore:legendary_sky_draconid_defeated"
                    : draconidDialogue(role))
                    : null;
            default -> null;
        };
    }

    /**
     * Moves the player to a fixed point in their current level before a Lapilaz scene opens,
     * keeping their facing. Only Lapilaz actors trigger this, and only in the lapilaz_crisis or
     * restore_balance phases. Otherwise it does nothing.
     */
    public static void prepareLapilazSceneOpening(ServerPlayer player, LegendaryStoryActorRole role) {
        if (!isTrackedPhase(player, "lapilaz_crisis", "restore_balance") || !isLapilazCrisisActor(role)) {
            return;
        }
        player.teleportTo(player.serverLevel(), 12.5, 6.1, 10.5, player.getYRot(), player.getXRot());
    }

    /**
     * True only for the eight Lapilaz roles. Adding a Lapilaz role means updating both this switch
     * and the matching case in getActorDialogueId.
     */
    private static boolean isLapilazCrisisActor(LegendaryStoryActorRole role) {
        return switch (role) {
            case LAPILAZ_PROFESSOR, LAPILAZ_MAXIE, LAPILAZ_ARCHIE,
                    LAPILAZ_XIAO_YAO, LAPILAZ_ARCADIA, LAPILAZ_PERARISU,
                    LAPILAZ_HUANGMENG, LAPILAZ_SANGBAI -> true;
            default -> false;
        };
    }

}
