package com.garlania.civ.quest.chapter10;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import java.util.List;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueCondition;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/**
 * Builds and registers the chapter 10 dialogue trees. The public constants are the tree ids that
 * other code uses to open them.
 */
public final class CIVEliteFourChapterSetup {
    public static final String RESEARCH_DIALOGUE = id("chapter10_research_xiao");
    public static final String HOST_OPENING_DIALOGUE = id("chapter10_host_opening");
    public static final String HOST_SELECTION_DIALOGUE = id("chapter10_host_selection");
    public static final String HOST_COMPLETE_DIALOGUE = id("chapter10_host_complete");
    public static final String LOST_CASTLE_GRUNT_DIALOGUE = id("chapter10_lost_castle_grunt");

    /**
     * Research scene: a linear chain of nodes that gives the hidden machine at "gift" and
     * completes the phase on "depart".
     */
    private static void registerResearchDialogue() {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(RESEARCH_DIALOGUE).npc(xiao());
        tree.node("start")
                .say(tr("research_1", DialogueText.DialogueArg.playerName()),
                        say("research_1"))
                .choice("message", tr("choice.doctor_message"), choice -> choice.goTo("messages"));
        tree.node("messages")
                .say(tr("research_2"), say("research_2"))
                .delay(delayFor("\u4ed6\u5e73\u65f6\u603b\u4f1a\u53d1\u6765\u4e00\u5927\u4e32\u5520\u5520\u53e8\u53e8\u7684\u6d88\u606f\uff0c\u6240\u4ee5\u6211\u628a\u901a\u77e5\u6682\u65f6\u5c4f\u853d\u4e86\u3002\u7b49\u4e00\u4e0b\uff0c\u6211\u770b\u770b\u2026\u2026"))
                .autoNext("found");
        tree.node("found")
                .say(tr("research_3"), say("research_3"))
                .choice("fine", tr("choice.doctor_fine"), choice -> choice.goTo("badges"))
                .choice("unreliable", tr("choice.doctor_unreliable"), choice -> choice.goTo("badges"))
                .choice("adult", tr("choice.doctor_adult"), choice -> choice.goTo("badges"));
        tree.node("badges")
                .say(tr("research_4"), say("research_4"))
                .delay(delayFor("\u8bf4\u5f97\u4e5f\u662f\u2026\u2026\u5bf9\u4e86\uff01\u6211\u4e5f\u5f97\u5230\u5168\u90e8\u516b\u679a\u5fbd\u7ae0\u4e86\uff01\u73b0\u5728\u6211\u4eec\u7ec8\u4e8e\u7ad9\u5728\u540c\u4e00\u8d77\u70b9\u5566\u3002"))
                .autoNext("bet");
        tree.node("bet")
                .say(tr("research_5"), say("research_5"))
                .choice("challenge", tr("choice.bring_it_on"), choice -> choice.goTo("gift"));
        tree.node("gift")
                .say(tr("research_6"), say("research_6"))
                .choice("receive", tr("choice.receive"), choice -> choice
                        .addEvents((player, npc) -> giveIntroHiddenMachine(player))
                        .goTo("received"));
        tree.node("received")
                .speaker(narrator())
                .say(tr("research_reward"), say("research_reward"))
                .delay(2400)
                .autoNext("wait");
        tree.node("wait")
                .speaker(xiao())
                .say(tr("research_7"), say("research_7"))
                .choice("where", tr("choice.where_elite_four"), choice -> choice.goTo("location"));
        tree.node("location")
                .say(tr("research_8"), say("research_8"))
                .delay(delayFor("\u5657\uff0c\u539f\u6765\u4f60\u4e0d\u77e5\u9053\u554a\uff1f\u56db\u5929\u738b\u4f1a\u5728\u7409\u7483\u5e02\u6700\u5927\u7684\u7ade\u6280\u573a\u91cc\u7b49\u5019\u6311\u6218\u8005\u3002\u522b\u5fd8\u4e86\u6211\u4eec\u7684\u7ea6\u5b9a\u54e6\uff01"))
                .choice("depart", tr("choice.depart"), choice -> choice
                        .addEvents((player, npc) -> completePhase(player, "meet_research_xiao"))
                        .close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    private static void registerLostCastleGruntDialogue() {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(LOST_CASTLE_GRUNT_DIALOGUE)
                .npc(DialogueText.translatable(
                        "entity.incandescentveritycore.shadow_grunt"));
        tree.node("start")
                .say(tr("lost_castle_grunt_challenge"),
                        say("lost_castle_grunt_challenge"))
                .choice("battle", tr("choice.battle"), choice -> choice
                        .addEvents(CIVEliteFourChapterSetup::scheduleLostCastleGruntBattle)
                        .close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    private static void registerLostCastleEliteDialogue() {
        // The four lost-castle roles share one tree shape. Only the id from
        // lostCastleEliteDialogueId and the speaker's translation key differ.
        for (Chapter10ActorRole role : List.of(
                Chapter10ActorRole.LOST_CASTLE_STEEL,
                Chapter10ActorRole.LOST_CASTLE_DRAGON,
                Chapter10ActorRole.LOST_CASTLE_PSYCHIC,
                Chapter10ActorRole.LOST_CASTLE_FLYING)) {
            DialogueTreeBuilder tree = DialogueTreeBuilder.create(lostCastleEliteDialogueId(role))
                    .npc(DialogueText.translatable(
                            role.translationKey()));
            tree.node("start")
                    .say(tr("lost_castle_elite_support",
                            DialogueText.DialogueArg.playerName()),
                            say("lost_castle_elite_support"))
                    .choice("close", DialogueText.translatable(
                            "dialogue.incandescentveritycore.choice.close"),
                            choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(tree.build());
        }
    }

    /**
     * Registers three host trees: the opening with the elite selection, a selection-only tree, and
     * the completion scene after all four elites.
     */
    private static void registerHostDialogues() {
        DialogueTreeBuilder opening = DialogueTreeBuilder.create(HOST_OPENING_DIALOGUE)
                .npc(host())
                .startNode("welcome");
        opening.node("welcome")
                .say(tr("host_open_1"), say("host_open_1"))
                .delay(delayFor("\u89c2\u4f17\u670b\u53cb\u4eec\uff0c\u8bf7\u5c4f\u4f4f\u547c\u5438\u2014\u2014\u6b22\u8fce\u6765\u5230\u7409\u7483\u5e02\u7ade\u6280\u573a\uff01"))
                .autoNext("arena");
        opening.node("arena")
                .say(tr("host_open_2"), say("host_open_2"))
                .delay(delayFor("\u8fd9\u91cc\u6ca1\u6709\u7e41\u590d\u5962\u534e\u7684\u88c5\u9970\uff0c\u5374\u6c89\u6dc0\u7740\u5168\u5730\u533a\u6700\u7eaf\u7cb9\u3001\u6700\u70bd\u70ed\u7684\u5bf9\u6218\u4e4b\u9b42\uff01"))
                .autoNext("throne");
        opening.node("throne")
                .say(tr("host_open_3"), say("host_open_3"))
                .delay(delayFor("\u56db\u5929\u738b\u7684\u5e2d\u4f4d\u59cb\u7ec8\u5728\u5f3a\u8005\u4e4b\u95f4\u8f6e\u6362\uff0c\u7ade\u4e89\u65e0\u6bd4\u60e8\u70c8\u3002\u53ef\u662f\u8054\u76df\u51a0\u519b\u7684\u738b\u5ea7\uff0c\u5df2\u7ecf\u6c89\u5bc2\u4e86\u592a\u4e45\uff01"))
                .autoNext("guardians");
        opening.node("guardians")
                .say(tr("host_open_4"), say("host_open_4"))
                .delay(delayFor("\u4eca\u5929\uff0c\u6a2a\u4e98\u5728\u6311\u6218\u8005\u4e0e\u51a0\u519b\u68a6\u60f3\u4e4b\u95f4\u7684\uff0c\u6b63\u662f\u5f53\u671f\u6700\u5177\u7edf\u6cbb\u529b\u7684\u56db\u4f4d\u9876\u70b9\u5b88\u95e8\u4eba\uff01"))
                .autoNext("dragon");
        opening.node("dragon")
                .say(tr("host_open_dragon"), say("host_open_dragon"))
                .delay(delayFor("\u9f99\u7cfb\u5929\u738b\u963f\u5361\u8fea\u4e9a\uff01\u4ed6\u7edf\u7387\u6700\u53e4\u8001\u3001\u6700\u72c2\u66b4\u7684\u9f99\u4e4b\u519b\u56e2\uff0c\u4ee5\u9f99\u5a01\u78be\u788e\u65e0\u6570\u6311\u6218\u8005\u7684\u96c4\u5fc3\uff01"))
                .autoNext("steel");
        opening.node("steel")
                .say(tr("host_open_steel"), say("host_open_steel"))
                .delay(delayFor("\u94a2\u7cfb\u5929\u738b\u8352\u68a6\uff01\u5979\u6c89\u7a33\u5982\u5927\u5730\u3001\u51b7\u51bd\u5982\u6dec\u706b\u91cd\u94a2\uff0c\u6784\u7b51\u7740\u4ee4\u4eba\u7edd\u671b\u7684\u7edd\u5bf9\u9632\u5fa1\uff01"))
                .autoNext("psychic");
        opening.node("psychic")
                .say(tr("host_open_psychic"), say("host_open_psychic"))
                .delay(delayFor("\u8d85\u80fd\u529b\u7cfb\u5929\u738b\u4f69\u62c9\u745e\u65af\uff01\u4ed6\u6d1e\u5bdf\u661f\u6d77\u4e0e\u56e0\u679c\uff0c\u5bf9\u624b\u7684\u6bcf\u4e00\u6b65\u90fd\u4eff\u4f5b\u65e9\u5df2\u88ab\u770b\u7a7f\uff01"))
                .autoNext("flying");
        opening.node("flying")
                .say(tr("host_open_flying"), say("host_open_flying"))
                .delay(delayFor("\u98de\u884c\u7cfb\u5929\u738b\u6851\u767d\uff01\u5979\u4e0e\u75be\u98ce\u540c\u547c\u5438\uff0c\u4ee5\u6beb\u65e0\u6b7b\u89d2\u7684\u7a7a\u4e2d\u653b\u52bf\u8ba9\u654c\u4eba\u65e0\u5904\u9041\u5f62\uff01"))
                .autoNext("challenger");
        opening.node("challenger")
                .say(tr("host_open_5", DialogueText.DialogueArg.playerName()),
                        say("host_open_5"))
                .delay(delayFor("\u800c\u4eca\u5929\uff0c\u6311\u6218\u8005\u51ed\u501f\u4fe1\u5ff5\u3001\u667a\u6167\u4e0e\u4f19\u4f34\u95f4\u575a\u4e0d\u53ef\u6467\u7684\u7f81\u7eca\uff0c\u7ec8\u4e8e\u7ad9\u4e0a\u4e86\u8fd9\u5ea7\u7ec8\u6781\u821e\u53f0\uff01"))
                .autoNext("roar");
        opening.node("roar")
                .say(tr("host_open_6", DialogueText.DialogueArg.playerName()),
                        say("host_open_6"))
                .delay(delayFor("\u8ba9\u6211\u4eec\u7528\u6700\u70ed\u70c8\u7684\u6b22\u547c\uff0c\u6b22\u8fce\u6311\u6218\u8005\uff01\u7a76\u7adf\u662f\u65e7\u65e5\u4f20\u5947\u7ee7\u7eed\u9547\u5b88\uff0c\u8fd8\u662f\u8000\u773c\u65b0\u661f\u7834\u6653\u767b\u9876\uff1f"))
                .autoNext("start");
        opening.node("start")
                .say(tr("host_open_7", DialogueText.DialogueArg.playerName()),
                        say("host_open_7"))
                .delay(delayFor("\u6311\u6218\u8005\u5bf9\u9635\u672c\u5730\u533a\u56db\u5929\u738b\u2014\u2014\u5dc5\u5cf0\u6311\u6218\u8d5b\uff0c\u73b0\u5728\u5f00\u59cb\uff01"))
                .choice("continue", tr("choice.continue"), choice -> choice
                        .addEvents((player, npc) -> completePhase(player, "go_to_arena"))
                        .goTo("select"));
        // The select node name must match the goTo("select") in "start" above. The elite choices
        // are built before the difficulty nodes are added, as in the selection tree below.
        addEliteChoices(opening, "select");
        CIVDifficultyDialogue.addNodes(opening, "select");
        ArcQuestAPI.registerDialogueTree(opening.build());

        // A second tree with the same select node, entered directly for returning to the host
        // without replaying the opening.
        DialogueTreeBuilder selection = DialogueTreeBuilder.create(HOST_SELECTION_DIALOGUE)
                .npc(host())
                .startNode("select");
        addEliteChoices(selection, "select");
        CIVDifficultyDialogue.addNodes(selection, "select");
        ArcQuestAPI.registerDialogueTree(selection.build());

        DialogueTreeBuilder complete = DialogueTreeBuilder.create(HOST_COMPLETE_DIALOGUE)
                .npc(host())
                .startNode("start");
        complete.node("start")
                .say(tr("host_complete_1"), say("host_complete_1"))
                .delay(delayFor("\u70b8\u88c2\u5168\u573a\uff01\u56db\u5ea7\u5c79\u7acb\u591a\u5e74\u7684\u5dc5\u5cf0\u5173\u5361\uff0c\u6b64\u65f6\u6b64\u523b\u5c3d\u6570\u88ab\u7a81\u7834\uff01"))
                .autoNext("review");
        complete.node("review")
                .say(tr("host_complete_2", DialogueText.DialogueArg.playerName()),
                        say("host_complete_2"))
                .delay(delayFor("\u9f99\u5a01\u3001\u7cbe\u94a2\u3001\u5e7b\u68a6\u4e0e\u75be\u98ce\uff0c\u90fd\u6ca1\u80fd\u963b\u6321\u8fd9\u4f4d\u8bad\u7ec3\u5e08\u524d\u8fdb\u3002\u6bcf\u573a\u80dc\u5229\u90fd\u6765\u81ea\u4e0e\u5b9d\u53ef\u68a6\u5e76\u80a9\u594b\u6218\u7684\u7f81\u7eca\uff01"))
                .autoNext("congratulations");
        complete.node("congratulations")
                .say(tr("host_complete_3", DialogueText.DialogueArg.playerName()),
                        say("host_complete_3"))
                .delay(delayFor("\u606d\u559c\u5168\u80dc\u901a\u8fc7\u56db\u5929\u738b\u8bd5\u70bc\uff01\u63a5\u4e0b\u6765\uff0c\u4f60\u5c06\u6709\u8d44\u683c\u6311\u6218\u8054\u76df\u51a0\u519b\uff0c\u5e76\u628a\u540d\u5b57\u5199\u5165\u540d\u4eba\u5802\uff01"))
                .choice("where", tr("choice.where_champion"), choice -> choice.goTo("unknown"));
        complete.node("unknown")
                .say(tr("host_complete_4"), say("host_complete_4"))
                .delay(delayFor("\u5f88\u9057\u61be\uff0c\u672c\u5c4a\u51a0\u519b\u795e\u51fa\u9b3c\u6ca1\uff0c\u5e76\u975e\u968f\u53eb\u968f\u5230\u3002\u8054\u76df\u4f1a\u5c3d\u5feb\u4e0e\u51a0\u519b\u53d6\u5f97\u8054\u7cfb\uff0c\u5e76\u5b89\u6392\u6700\u7ec8\u5bf9\u51b3\u3002"))
                .choice("okay", tr("choice.okay"), choice -> choice
                        .addEvents((player, npc) -> startChampionWait(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(complete.build());
    }

    /**
     * Opens the given node on the tree with the host's selection line, then fills it with choices:
     * one per elite, "later", then difficulty.
     */
    private static void addEliteChoices(DialogueTreeBuilder tree, String node) {
        tree.node(node)
                .say(tr("host_select", DialogueText.DialogueArg.playerName()),
                        say("host_select"));
        for (Elite elite : Elite.values()) {
            // One gated choice per elite. It shows only while "elite_four_challenge" is active,
            // canSelectAnotherElite allows it, and that elite's defeated flag is false for this
            // player. Beaten elites therefore drop out of the list.
            tree.choiceIf(
                    "select_" + elite.id(),
                    DialogueCondition.CustomCondition.create((player, npc) -> isPhaseActive(player, "elite_four_challenge")
                            && canSelectAnotherElite(player)
                            && !elite.defeated().get(player)),
                    tr("choice.elite_" + elite.id()),
                    choice -> choice
                            .addEvents((player, npc) -> selectElite(player, elite))
                            .close());
        }
        // "later" has no condition, so the node always offers a way out, even when every elite is
        // hidden.
        tree.choice("later", tr("choice.prepare"), choice -> choice.close());
        // This runs last so the difficulty choice attaches to the node opened above, after the
        // elite and "later" choices.
        CIVDifficultyDialogue.addChoiceToCurrentNode(tree);
    }

    /**
     * Registers four trees per elite: intro, rematch, loss and victory, each voiced by
     * elite.speaker() and keyed by that elite's id.
     */
    private static void registerEliteDialogues() {
        for (Elite elite : Elite.values()) {
            DialogueTreeBuilder intro = DialogueTreeBuilder.create(elite.introDialogue())
                    .npc(elite.speaker());
            intro.node("start")
                    .say(tr("elite_" + elite.id() + "_intro_1"),
                            say("elite_" + elite.id() + "_intro_1"))
                    .delay(delayFor(elite.introDelayText()));
            // For FLYING, the start node gets a "question" choice and a new "answer" node is
            // opened. Both "family" there and the shared "battle" choice schedule the same
            // elite.battleKind(), so either route leads to the same fight.
            if (elite == Elite.FLYING) {
                intro.choice("question", tr("choice.flying_gym_question"), choice -> choice.goTo("answer"));
                intro.node("answer")
                        .say(tr("elite_flying_intro_2"), say("elite_flying_intro_2"))
                        .choice("family", tr("choice.sangbai_family"), choice -> choice
                                .addEvents((player, npc) -> scheduleBattle(player, elite.battleKind()))
                                .close());
            }
            // These choices are added to the builder, not to a named node, after the FLYING block
            // may have opened "answer". Moving the if block changes which node they land on for
            // that elite.
            intro.choice("battle", tr("choice.battle"), choice -> choice
                            .addEvents((player, npc) -> scheduleBattle(player, elite.battleKind()))
                            .close())
                    .choice("abandon", tr("choice.abandon_elite"), choice -> choice.goTo("abandon"));
            intro.node("abandon")
                    .say(tr("elite_" + elite.id() + "_player_lost"),
                            say("elite_" + elite.id() + "_abandon"))
                    .choice("leave", tr("choice.leave"), choice -> choice
                            .addEvents((player, npc) -> abandonElite(player, elite))
                            .close());
            ArcQuestAPI.registerDialogueTree(intro.build());

            DialogueTreeBuilder rematch = DialogueTreeBuilder.create(elite.rematchDialogue())
                    .npc(elite.speaker());
            rematch.node("start")
                    .say(tr("elite_" + elite.id() + "_rematch"),
                            say("elite_" + elite.id() + "_rematch"))
                    .choice("battle", tr("choice.battle"), choice -> choice
                            .addEvents((player, npc) -> scheduleBattle(player, elite.battleKind()))
                            .close())
                    .choice("abandon", tr("choice.abandon_elite"), choice -> choice.goTo("abandon"));
            rematch.node("abandon")
                    .say(tr("elite_" + elite.id() + "_player_lost"),
                            say("elite_" + elite.id() + "_abandon"))
                    .choice("leave", tr("choice.leave"), choice -> choice
                            .addEvents((player, npc) -> abandonElite(player, elite))
                            .close());
            ArcQuestAPI.registerDialogueTree(rematch.build());

            DialogueTreeBuilder loss = DialogueTreeBuilder.create(elite.lossDialogue())
                    .npc(elite.speaker());
            loss.node("start")
                    .say(tr("elite_" + elite.id() + "_player_lost"),
                            say("elite_" + elite.id() + "_player_lost"))
                    .choice("retry", tr("choice.retry"), choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(loss.build());

            DialogueTreeBuilder victory = DialogueTreeBuilder.create(elite.victoryDialogue())
                    .npc(elite.speaker());
            victory.node("start")
                    .say(tr("elite_" + elite.id() + "_defeated"),
                            say("elite_" + elite.id() + "_defeated"))
                    .delay(delayFor(elite.defeatedDelayText()))
                    .autoNext("reward");
            victory.node("reward")
                    .speaker(narrator())
                    .say(tr("elite_reward_" + elite.id(), DialogueText.DialogueArg.playerName()),
                            say("elite_" + elite.id() + "_reward"))
                    .choice("continue", tr("choice.continue"), choice -> choice
                            .addEvents((player, npc) -> finishEliteVictory(player, elite))
                            .close());
            ArcQuestAPI.registerDialogueTree(victory.build());
        }
    }
}
