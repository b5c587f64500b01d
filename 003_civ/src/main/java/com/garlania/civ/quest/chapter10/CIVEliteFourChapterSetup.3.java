package com.garlania.civ.quest.chapter10;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

public final class CIVEliteFourChapterSetup {
    public static final String RIVAL_INTRO_DIALOGUE = id("chapter10_rival_intro");
    public static final String RIVAL_REMATCH_DIALOGUE = id("chapter10_rival_rematch");
    public static final String RIVAL_LOSS_DIALOGUE = id("chapter10_rival_player_lost");
    public static final String RIVAL_AFTERMATH_DIALOGUE = id("chapter10_rival_aftermath");
    public static final String RECEPTIONIST_DIALOGUE = id("chapter10_receptionist_dragonspiral");

    private static void registerRivalDialogues() {
        // Every goTo and autoNext target must match a node name declared in the same tree, and the
        // tree is built and registered only after all its nodes are added.
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(RIVAL_INTRO_DIALOGUE).npc(xiao());
        intro.node("start").say(tr("rival_meet_1", DialogueText.DialogueArg.playerName()), say("rival_meet_1"))
                .choice("won", tr("choice.defeated_all"), c -> c.goTo("praise"));
        intro.node("praise").say(tr("rival_meet_2"), say("rival_meet_2")).delay(delayFor("真不愧是你。我才击败一位天王，而且感觉她还手下留情了……")).autoNext("bet");
        intro.node("bet").say(tr("rival_meet_3"), say("rival_meet_3")).choice("think", tr("choice.think_request"), c -> c.goTo("battle"));
        // Accepting closes the dialogue, and the event on that choice is what starts the rival
        // battle phase.
        intro.node("battle").say(tr("rival_meet_4"), say("rival_meet_4")).choice("accept", tr("choice.accept_battle"), c -> c.addEvents((p, n) -> startRivalBattlePhase(p)).close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        registerBattlePrompt(RIVAL_REMATCH_DIALOGUE, xiao(), "rival_rematch", BattleKind.RIVAL);
        registerSimple(RIVAL_LOSS_DIALOGUE, xiao(), "rival_player_lost", "retry");

        DialogueTreeBuilder aftermath = DialogueTreeBuilder.create(RIVAL_AFTERMATH_DIALOGUE).npc(xiao());
        aftermath.node("start").say(tr("rival_after_1"), say("rival_after_1")).delay(delayFor("看来还是赢不了你……好吧，我承认赌约是我输了。你想让我答应什么条件？")).autoNext("answer");
        aftermath.node("answer").speaker(xiao()).say(tr("rival_after_2"), say("rival_after_2")).delay(delayFor("哼，可别打什么坏心思。什么都不给你也不好，那……这是我前两天去主世界冒险获得的吊坠，就送给你啦！")).autoNext("reward");
        // The pendant is granted only when the player picks "continue", not when the reward node
        // is first shown.
        aftermath.node("reward").speaker(narrator()).say(tr("rival_reward"), say("rival_reward")).delay(2400).choice("continue", tr("choice.continue"), c -> c.addEvents((p, n) -> grantRivalPendant(p)).goTo("champion"));
        aftermath.node("champion").say(tr("rival_after_3"), say("rival_after_3")).choice("relay", tr("choice.relay_host"), c -> c.goTo("wait"));
        // The league alert is pushed to MineChat on this choice, just before the phone and league
        // nodes that voice the same alert.
        aftermath.node("wait").say(tr("rival_after_4", DialogueText.DialogueArg.playerName()), say("rival_after_4")).choice("of_course", tr("choice.of_course"), c -> c.addEvents((p, n) -> sendMineChat(p, CIVMineChatDialogs.Sequence.CHAPTER10_LEAGUE_ALERT)).goTo("phone"));
        aftermath.node("phone").speaker(narrator()).say(tr("rival_phone"), say("rival_phone")).delay(2000).autoNext("league_1");
        aftermath.node("league_1").speaker(league()).say(tr("league_alert_1", DialogueText.DialogueArg.playerName()), say("league_alert_1")).delay(delayFor("宝可梦联盟最高紧急通告：全域突发特级事态，暗影队的终极计划已经指向传说秘境龙螺旋之塔！")).autoNext("league_2");
        aftermath.node("league_2").speaker(league()).say(tr("league_alert_2"), say("league_alert_2")).delay(delayFor("联盟冠军已启动最高级应急召集令，征召所有通过天王试炼的强者立刻赶赴前线。")).autoNext("league_3");
        aftermath.node("league_3").speaker(league()).say(tr("league_alert_3"), say("league_alert_3")).delay(delayFor("请即刻整装待命，前往龙螺旋之塔阻止暗影队，守护联盟与宝可梦的和平！")).autoNext("curious");
        // The speaker is set back to xiao explicitly because the nodes before this one speak as
        // the league.
        aftermath.node("curious").speaker(xiao()).say(tr("rival_after_5"), say("rival_after_5")).choice("league", tr("choice.from_league"), c -> c.goTo("show"));
        aftermath.node("show").say(tr("rival_after_6"), say("rival_after_6")).delay(delayFor("情况竟然这么紧急……我陪你一起去！可是龙螺旋之塔究竟在哪里？去训练师协会问问吧！")).choice("go", tr("choice.go"), c -> c.addEvents((p, n) -> finishRivalAftermath(p)).close());
        ArcQuestAPI.registerDialogueTree(aftermath.build());

        // The receptionist's name comes straight from a translation key rather than a speaker
        // helper.
        DialogueTreeBuilder receptionist = DialogueTreeBuilder.create(RECEPTIONIST_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.trainer_association_receptionist"));
        receptionist.node("welcome").say(tr("association_1"), say("association_1")).choice("ask", tr("choice.ask_dragonspiral"), c -> c.goTo("location"));
        receptionist.node("location").say(tr("association_2", DialogueText.DialogueArg.playerName()), say("association_2")).delay(delayFor("龙螺旋之塔是存在于终末之地的古老遗迹。传说只有得到认可的训练师，才能在那里唤醒传说中的宝可梦。")).autoNext("blocked");
        // Items are handed over on "receive", so the narrator node that follows comes after they
        // are given.
        receptionist.node("blocked").say(tr("association_3"), say("association_3")).delay(delayFor("最近不少训练师报告，通往终末之地的传送门似乎遭到暗影队封锁。请前去调查，这些道具应该能帮上忙。")).choice("receive", tr("choice.receive"), c -> c.addEvents((p, n) -> giveEnderEyes(p)).goTo("received"));
        receptionist.node("received").speaker(narrator()).say(tr("association_reward"), say("association_reward")).delay(2400).autoNext("depart");
        // The "ask_association" phase completes only when the player picks "go" at the end of this
        // tree.
        receptionist.node("depart").speaker(xiao()).say(tr("association_xiao"), say("association_xiao")).choice("go", tr("choice.go"), c -> c.addEvents((p, n) -> completePhase(p, "ask_association")).close());
        ArcQuestAPI.registerDialogueTree(receptionist.build());
    }
}
