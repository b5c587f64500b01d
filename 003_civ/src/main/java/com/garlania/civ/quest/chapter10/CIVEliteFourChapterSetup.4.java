package com.garlania.civ.quest.chapter10;

import com.garlania.civ.entity.Chapter10ActorRole;
import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/**
 * Registers the chapter 10 dialogue trees. Each constant is the id a tree is registered under and
 * also the id that other trees queue to hand a scene over, so renaming one changes both ends at
 * once.
 */
public final class CIVEliteFourChapterSetup {
    public static final String END_PROFESSOR_OPENING_DIALOGUE = id("chapter10_end_professor_opening");
    public static final String END_MERLIN_OPENING_DIALOGUE = id("chapter10_end_merlin_opening");
    public static final String END_PROFESSOR_MISSION_DIALOGUE = id("chapter10_end_professor_mission");
    public static final String END_XIAO_REVEAL_DIALOGUE = id("chapter10_end_xiao_reveal");
    public static final String END_PROFESSOR_MISSION_CONTINUE_DIALOGUE = id("chapter10_end_professor_mission_continue");
    public static final String LEGEND_REMATCH_DIALOGUE = id("chapter10_legend_rematch");
    public static final String MERLIN_AFTER_LEGEND_DIALOGUE = id("chapter10_merlin_after_legend");
    public static final String MERLIN_AFTER_LEGEND_XIAO_DIALOGUE = id("chapter10_merlin_after_legend_xiao");
    public static final String MERLIN_REMATCH_DIALOGUE = id("chapter10_merlin_rematch");
    public static final String MERLIN_DEFEATED_DIALOGUE = id("chapter10_merlin_defeated");
    public static final String MERLIN_DEFEATED_XIAO_DIALOGUE = id("chapter10_merlin_defeated_xiao");
    public static final String MERLIN_DEFEATED_FINAL_DIALOGUE = id("chapter10_merlin_defeated_final");
    public static final String END_DEBRIEF_DIALOGUE = id("chapter10_end_debrief");

    // Each scene hands over to the next speaker by queueing that actor's dialogue when a choice is taken.
    private static void registerEndDialogues() {
        DialogueTreeBuilder professor = DialogueTreeBuilder.create(END_PROFESSOR_OPENING_DIALOGUE)
                .npc(professor());
        professor.node("start")
                .say(tr("end_professor_1"), say("end_professor_1"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.MERLIN, END_MERLIN_OPENING_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(professor.build());

        DialogueTreeBuilder merlin = DialogueTreeBuilder.create(END_MERLIN_OPENING_DIALOGUE)
                .npc(merlin());
        merlin.node("start")
                .say(tr("end_merlin_1"), say("end_merlin_1"))
                .delay(delayFor("一切都结束了！宝可梦再也不会受到伤害，也不会再受到束缚。这一切都要感谢我的朋友捷克罗姆！"))
                .autoNext("champion");
        merlin.node("champion")
                .say(tr("end_merlin_2"), say("end_merlin_2"))
                .delay(delayFor("冠军先生，你实在太过亲切。几年前我们因信念不合而分道扬镳，你也已经很久没有认真战斗了吧？"))
                .autoNext("stone");
        merlin.node("stone")
                .say(tr("end_merlin_3"), say("end_merlin_3"))
                .delay(delayFor("直到今天，光明石也没能认可你。我与你已经赌上信念全力较量，而胜利者是我。所以，不必再说了。"))
                .autoNext("arrival");
        merlin.node("arrival")
                .say(tr("end_merlin_4"), say("end_merlin_4"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, END_PROFESSOR_MISSION_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(merlin.build());

        DialogueTreeBuilder mission = DialogueTreeBuilder.create(END_PROFESSOR_MISSION_DIALOGUE)
                .npc(professor());
        mission.node("danger")
                .say(tr("end_professor_2", DialogueText.DialogueArg.playerName()), say("end_professor_2"))
                .choice("champion", tr("choice.champion_sent"),
                        choice -> choice.goTo("truth"));
        mission.node("truth")
                .say(tr("end_professor_3"), say("end_professor_3"))
                .delay(delayFor("联盟说有新的训练师击败了四天王，我便申请让这位训练师来支援。没想到，来的人会是你们……"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_XIAO, END_XIAO_REVEAL_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(mission.build());

        DialogueTreeBuilder xiaoReveal = DialogueTreeBuilder.create(END_XIAO_REVEAL_DIALOGUE)
                .npc(xiao());
        xiaoReveal.node("start")
                .say(tr("end_xiao_1"), say("end_xiao_1"))
                .delay(delayFor("爸爸！你竟然就是联盟冠军？还有梅林——原来你就是暗影队的老大！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, END_PROFESSOR_MISSION_CONTINUE_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(xiaoReveal.build());

        DialogueTreeBuilder missionContinue = DialogueTreeBuilder.create(END_PROFESSOR_MISSION_CONTINUE_DIALOGUE)
                .npc(professor());
        missionContinue.node("situation")
                .say(tr("end_professor_4"), say("end_professor_4"))
                .delay(delayFor("梅林得到了捷克罗姆的力量，我和天王们都不是他的对手。如果不阻止他，人与宝可梦的世界都会被摧毁。"))
                .autoNext("trust");
        missionContinue.node("trust")
                .say(tr("end_professor_5", DialogueText.DialogueArg.playerName()), say("end_professor_5"))
                .delay(delayFor("我见证了你一路成长，也看见了你与宝可梦之间强大的羁绊。我相信，光明石一定会认可你！"))
                .choice("receive", tr("choice.receive"),
                        choice -> choice.addEvents((player, npc) -> giveLightStone(player)).goTo("received"));
        missionContinue.node("received")
                .speaker(narrator())
                .say(tr("light_stone_received"), say("light_stone_received"))
                .delay(2400)
                .autoNext("reaction");
        missionContinue.node("reaction")
                .speaker(professor())
                .say(tr("end_professor_6", DialogueText.DialogueArg.playerName()), say("end_professor_6"))
                .choice("battle", tr("choice.answer_call"),
                        choice -> choice.addEvents((player, npc) -> scheduleBattle(player, BattleKind.LEGEND)).close());
        ArcQuestAPI.registerDialogueTree(missionContinue.build());

        // A separate prompt for the same LEGEND battle, registered under its own id so the fight
        // can be offered again outside the mission scene.
        registerBattlePrompt(LEGEND_REMATCH_DIALOGUE, professor(), "legend_rematch", BattleKind.LEGEND);

        DialogueTreeBuilder afterLegend = DialogueTreeBuilder.create(MERLIN_AFTER_LEGEND_DIALOGUE)
                .npc(merlin());
        afterLegend.node("start")
                .say(tr("merlin_after_legend_1"), say("merlin_after_legend_1"))
                .delay(delayFor("竟然能与宝可梦建立如此强大的羁绊……这怎么可能！既然如此，就由我亲自出手！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_XIAO, MERLIN_AFTER_LEGEND_XIAO_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(afterLegend.build());

        DialogueTreeBuilder afterLegendXiao = DialogueTreeBuilder.create(MERLIN_AFTER_LEGEND_XIAO_DIALOGUE)
                .npc(xiao());
        afterLegendXiao.node("start")
                .say(tr("merlin_after_legend_xiao", DialogueText.DialogueArg.playerName()), say("merlin_after_legend_xiao"))
                .choice("battle", tr("choice.battle_together"),
                        choice -> choice.addEvents((player, npc) -> scheduleBattle(player, BattleKind.MERLIN)).close());
        ArcQuestAPI.registerDialogueTree(afterLegendXiao.build());

        // The MERLIN counterpart of the legend rematch prompt, using the same BattleKind as the
        // scene above.
        registerBattlePrompt(MERLIN_REMATCH_DIALOGUE, merlin(), "merlin_rematch", BattleKind.MERLIN);

        DialogueTreeBuilder defeated = DialogueTreeBuilder.create(MERLIN_DEFEATED_DIALOGUE)
                .npc(merlin());
        defeated.node("start")
                .say(tr("merlin_defeated_1"), say("merlin_defeated_1"))
                .delay(delayFor("我竟然输了……看来我还需要更强大的力量，才能征服你们。"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_XIAO, MERLIN_DEFEATED_XIAO_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(defeated.build());

        DialogueTreeBuilder defeatedXiao = DialogueTreeBuilder.create(MERLIN_DEFEATED_XIAO_DIALOGUE)
                .npc(xiao());
        defeatedXiao.node("start")
                .say(tr("merlin_defeated_xiao"), say("merlin_defeated_xiao"))
                .delay(delayFor("你错了！对大多数人来说，宝可梦一直是人类的朋友。真正破坏彼此感情的，是暗影队的洗脑与控制！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_DEFEATED_FINAL_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(defeatedXiao.build());

        DialogueTreeBuilder defeatedFinal = DialogueTreeBuilder.create(MERLIN_DEFEATED_FINAL_DIALOGUE)
                .npc(merlin());
        defeatedFinal.node("start")
                .say(tr("merlin_defeated_2", DialogueText.DialogueArg.playerName()), say("merlin_defeated_2"))
                .delay(delayFor("你让我亲眼见证了人与宝可梦之间的羁绊。黑暗石交给你，我会去寻找自己的答案。但别小看暗影队的势力。后会有期！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> finishMerlinScene(player)).close());
        ArcQuestAPI.registerDialogueTree(defeatedFinal.build());

        // The debrief is registered with the end scenes, so calling this method alone also
        // registers it.
        registerDebriefDialogue();
    }

    /**
     * Registers three trees (intro, loss, victory) for every ShadowElite constant. The ids come
     * from the enum, so each constant must supply distinct ones.
     */
    private static void registerShadowEliteDialogues() {
        // The enhanced-for variable is fresh on each pass, so every lambda below binds its own
        // elite.
        for (ShadowElite elite : ShadowElite.values()) {
            DialogueTreeBuilder intro = DialogueTreeBuilder.create(elite.dialogueId())
                    .npc(elite.speaker());
            intro.node("start")
                    .say(tr(elite.introPath()), say(elite.introPath()))
                    .delay(delayFor(elite.introDelayText()))
                    .choice("battle", tr("choice.battle"),
                            choice -> choice.addEvents((player, npc) -> scheduleBattle(player, elite.battleKind())).close())
                    .choice("later", tr("choice.later"),
                            choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(intro.build());

            DialogueTreeBuilder loss = DialogueTreeBuilder.create(elite.lossDialogueId())
                    .npc(elite.speaker());
            loss.node("start")
                    .say(tr(elite.lossPath()), say(elite.lossPath()))
                    .choice("retry", tr("choice.retry"),
                            choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(loss.build());

            DialogueTreeBuilder victory = DialogueTreeBuilder.create(elite.victoryDialogueId())
                    .npc(elite.speaker());
            victory.node("start")
                    .say(tr(elite.victoryPath()), say(elite.victoryPath()))
                    .delay(delayFor(elite.victoryDelayText()))
                    .choice("continue", tr("choice.continue"),
                            choice -> choice.addEvents((player, npc) -> finishShadowEliteVictory(player, elite)).close());
            ArcQuestAPI.registerDialogueTree(victory.build());
        }
    }

    /**
     * "start" is a hub: every topic returns to it, and only "leave" followed by "return" calls
     * finishEndDebrief. The player can ask any number of questions before the debrief is finished.
     */
    private static void registerDebriefDialogue() {
        DialogueTreeBuilder debrief = DialogueTreeBuilder.create(END_DEBRIEF_DIALOGUE)
                .npc(professor());
        debrief.node("start")
                .say(tr("debrief_start", DialogueText.DialogueArg.playerName()), say("debrief_start"))
                .choice("stones", tr("choice.about_stones"), choice -> choice.goTo("stones"))
                .choice("shadow", tr("choice.about_shadow_team"), choice -> choice.goTo("shadow"))
                .choice("origin", tr("choice.stone_origin"), choice -> choice.goTo("origin"))
                .choice("champion", tr("choice.about_champion"), choice -> choice.goTo("champion"))
                .choice("done", tr("choice.no_more_questions"), choice -> choice.goTo("leave"));
        debrief.node("stones")
                .say(tr("debrief_stones"), say("debrief_stones"))
                .delay(delayFor("很久以前，一只强大巨龙分裂成追求真实的莱希拉姆与追求理想的捷克罗姆。它们化作石头，等待被认可的英雄。"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("shadow")
                .say(tr("debrief_shadow"), say("debrief_shadow"))
                .delay(delayFor("梅林是暗影队首领。起初他们宣扬人与宝可梦平等，我也曾为了研究与其合作。后来我发现他们的行为与理念背道而驰。"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("origin")
                .say(tr("debrief_origin"), say("debrief_origin"))
                .delay(delayFor("光明石曾在七宝市博物馆展出。梅林得到黑暗石后前往龙螺旋之塔，我才匆忙召集天王并赶来阻止他。"))
                .choice("cities", tr("choice.other_cities"), choice -> choice.goTo("budget"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("budget")
                .say(tr("debrief_budget"), say("debrief_budget"))
                .delay(delayFor("啊哈哈，因为经费有限，作者目前只订购了这一张城市地图。新的城市和道馆，就留到《方可梦：炽白真形》2.0再见吧！"))
                .choice("deadly", tr("choice.official_roast"), choice -> choice.goTo("start"));
        debrief.node("champion")
                .say(tr("debrief_champion"), say("debrief_champion"))
                .delay(delayFor("冠军是工作，宝可梦研究才是生活！暗影队暂时不会再有大动作。之后，我会在琉璃市竞技场等待你的正式挑战。"))
                .choice("champion_job", tr("choice.as_champion"), choice -> choice.goTo("excuse"))
                .choice("pooch", tr("choice.chased_by_poochyena"), choice -> choice.goTo("excuse"))
                .choice("rescue", tr("choice.needed_rescue"), choice -> choice.goTo("excuse"));
        debrief.node("excuse")
                .say(tr("debrief_excuse"), say("debrief_excuse"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("leave")
                .say(tr("debrief_leave"), say("debrief_leave"))
                .choice("return", tr("choice.return"),
                        choice -> choice.addEvents((player, npc) -> finishEndDebrief(player)).close());
        ArcQuestAPI.registerDialogueTree(debrief.build());
    }

}
