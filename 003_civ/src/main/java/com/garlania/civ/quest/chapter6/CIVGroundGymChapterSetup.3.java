package com.garlania.civ.quest.chapter6;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/**
 * Registers this chapter's dialogue trees with ArcQuestAPI. Every final choice runs its events and
 * then closes the dialogue, so progress happens in the finish, queue, submit and receive
 * callbacks, not in the trees.
 */
public final class CIVGroundGymChapterSetup {
    /**
     * Other code can start a tree only by one of these public ids. Each id is passed to
     * DialogueTreeBuilder.create exactly once below.
     */
    public static final String ISLAND_ALTAR_DIALOGUE = id("ground_chapter_island_altar");
    public static final String MEW_REVEAL_DIALOGUE = id("ground_chapter_mew_reveal");
    public static final String MEW_CAPTURED_DIALOGUE = id("ground_chapter_mew_captured");
    public static final String MEW_ESCAPED_DIALOGUE = id("ground_chapter_mew_escaped");
    public static final String ISLAND_AFTER_DIALOGUE = id("ground_chapter_island_after");

    public static final String DOCTOR_RETURN_DIALOGUE = id("ground_chapter_doctor_return");
    public static final String HAIR_SUBMITTED_DIALOGUE = id("ground_chapter_hair_submitted");
    public static final String DOCTOR_THANK_DIALOGUE = id("ground_chapter_doctor_thank");
    public static final String XIAO_REWARD_DIALOGUE = id("ground_chapter_xiao_reward");
    public static final String DOCTOR_MASTER_BALL_DIALOGUE = id("ground_chapter_doctor_master_ball");
    public static final String MASTER_BALL_RECEIVED_DIALOGUE = id("ground_chapter_master_ball_received");
    public static final String DOCTOR_MASTER_BALL_WARNING_DIALOGUE = id("ground_chapter_doctor_master_ball_warning");
    public static final String XIAO_GOODBYE_DIALOGUE = id("ground_chapter_xiao_goodbye");
    public static final String DOCTOR_EPILOGUE_DIALOGUE = id("ground_chapter_doctor_epilogue");
    public static final String RESEARCH_AFTER_DIALOGUE = id("ground_chapter_research_after");

    /**
     * Registers the five island trees, all spoken under one speaker key. The captured and escaped
     * trees both end in finishMewResult, so the catch outcome only changes the lines spoken, not
     * what follows.
     */
    private static void registerMewIslandDialogues() {
        DialogueTreeBuilder altar = DialogueTreeBuilder.create(ISLAND_ALTAR_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        // This literal only sets the delay before autoNext; the player sees the translated key
        // instead. Keep it in step with that translation, or the pause will not fit the line.
        String foundAltar = "快过来！我在岛中央发现了一座很古老的祭坛。你看，它上面的花纹和海图画着的记号一模一样！";
        // "start" is the entry node. Every autoNext target must name a node declared on the same
        // builder.
        altar.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.island_found_altar"), dialogueId("island_found_altar"))
                .delay(delayFor(foundAltar)).autoNext("try_map");
        // The last node waits for a choice instead of a delay. Its only way out runs
        // finishIslandIntroduction and then closes.
        altar.node("try_map")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.island_try_map"), dialogueId("island_try_map"))
                .choice("try", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.try.9b54107793ec"),
                        choice -> choice.addEvents((player, npc) -> finishIslandIntroduction(player)).close());
        ArcQuestAPI.registerDialogueTree(altar.build());

        DialogueTreeBuilder reveal = DialogueTreeBuilder.create(MEW_REVEAL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String mewAppears = "这是……这是梦幻！没想到古老海图记载的宝可梦，真的一直生活在这座岛上！";
        reveal.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_appears"), dialogueId("mew_appears"))
                .delay(delayFor(mewAppears)).autoNext("legend");
        String mewLegend = "传说中，梦幻拥有所有宝可梦的遗传基因，也有人相信它是阿尔宙斯最早创造的宝可梦。难怪博士一看到海图就那么认真呢！";
        reveal.node("legend")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_legend"), dialogueId("mew_legend"))
                .delay(delayFor(mewLegend)).autoNext("challenge");
        // There is no delay here, so the tree stops until the player picks "ready". That choice
        // calls finishMewReveal before closing.
        reveal.node("challenge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_challenge"), dialogueId("mew_challenge"))
                .choice("ready", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.ready.7c2d114a5b06"),
                        choice -> choice.addEvents((player, npc) -> finishMewReveal(player)).close());
        ArcQuestAPI.registerDialogueTree(reveal.build());

        DialogueTreeBuilder captured = DialogueTreeBuilder.create(MEW_CAPTURED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String success = "成功了！我就知道你和伙伴们一定能收服它！天呐，那可是传说中的梦幻呀！";
        captured.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_capture_success"), dialogueId("mew_capture_success"))
                .delay(delayFor(success)).autoNext("hair");
        // This literal sets the pause before the "leave" node, as the other delay literals do for
        // their nodes.
        String successHair = "说起来，刚才祭坛的光芒散开时，梦幻是不是还留下了一撮毛发？这么珍贵的东西，大菠博士看到以后一定会大吃一惊的！";
        captured.node("hair")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_capture_hair"), dialogueId("mew_capture_hair"))
                .delay(delayFor(successHair)).autoNext("leave");
        captured.node("leave")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_capture_leave"), dialogueId("mew_capture_leave"))
                .choice("return", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return.c0c435d28363"),
                        choice -> choice.addEvents((player, npc) -> finishMewResult(player)).close());
        ArcQuestAPI.registerDialogueTree(captured.build());

        DialogueTreeBuilder escaped = DialogueTreeBuilder.create(MEW_ESCAPED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        String failure = "好可惜……这可是难得一见的传说宝可梦。不过别太难过，你和伙伴们已经把自己的心意传达给它了。";
        escaped.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_escape_failure"), dialogueId("mew_escape_failure"))
                .delay(delayFor(failure)).autoNext("hair");
        // Unlike the captured tree, this hair line ends in the choice, so it needs no delay
        // literal.
        escaped.node("hair")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_escape_hair"), dialogueId("mew_escape_hair"))
                .choice("return", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return.e25ae4e87624"),
                        choice -> choice.addEvents((player, npc) -> finishMewResult(player)).close());
        ArcQuestAPI.registerDialogueTree(escaped.build());

        // This tree's only choice closes without events, so opening it again changes no state.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(ISLAND_AFTER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.island_after"), dialogueId("island_after"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.1eb26bfb7aed"), choice -> choice.close())
                .build());

    }

    /**
     * Registers the trees for the return visit. Events that take npc (submitMewHair,
     * queueDoctorThanks, receiveMasterBall, queueMasterBallWarning) get the speaking NPC as well
     * as the player. The others use only the player.
     */
    private static void registerMewReturnDialogues() {
        DialogueTreeBuilder returning = DialogueTreeBuilder.create(DOCTOR_RETURN_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String welcomeBack = "欢迎回来！小瑶已经把终焉之岛上的事告诉我了。听说你们真的遇到了传说中的梦幻，还带回了一样特别的东西，能给我看看吗？";
        // submitMewHair is passed as a method reference, so its parameters must match the (player,
        // npc) shape the other events use as lambdas.
        returning.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_return"), dialogueId("doctor_return"))
                .choice("submit", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.submit.4937c16d9e08"),
                        choice -> choice.addEvents(CIVGroundGymChapterSetup::submitMewHair).close());
        ArcQuestAPI.registerDialogueTree(returning.build());

        // This tree uses a different speaker key from the doctor trees. Its continue choice hands
        // off through queueDoctorThanks instead of finishing a step.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(HAIR_SUBMITTED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.mew_hair_submitted"), dialogueId("mew_hair_submitted"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.continue.bcd64a4bc7b4"),
                        choice -> choice.addEvents((player, npc) -> queueDoctorThanks(player, npc)).close())
                .build());

        DialogueTreeBuilder thanks = DialogueTreeBuilder.create(DOCTOR_THANK_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String precious = "太好了！谢谢你！保存得这么完整的梦幻毛发非常罕见，有了它，我们就能更仔细地研究梦幻与其他宝可梦之间的联系了。";
        thanks.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_thank"), dialogueId("doctor_thank"))
                .choice("careful", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.careful.bb40396c95c3"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorThanks(player)).close());
        ArcQuestAPI.registerDialogueTree(thanks.build());

        // The translation gets the player's name as its argument, so its text can place the name
        // where it needs.
        DialogueText askReward = DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.05bcf4c52bf8",
                DialogueText.DialogueArg.playerName());
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_REWARD_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(askReward, dialogueId("xiao_ask_reward"))
                .choice("wait", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.wait.92c112d9aab6"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoRewardRequest(player)).close())
                .build());

        // The first node moves on after the concede delay. The master ball is handed over only
        // through the "receive" choice, which calls receiveMasterBall.
        DialogueTreeBuilder masterBall = DialogueTreeBuilder.create(DOCTOR_MASTER_BALL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String concede = "呃……你说得也对。既然你们解开了古老海图的秘密，又带回了这么重要的研究材料，我确实该拿出像样的谢礼。";
        masterBall.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_concede_reward"), dialogueId("doctor_concede_reward"))
                .delay(delayFor(concede)).autoNext("give");
        masterBall.node("give")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_give_master_ball"), dialogueId("doctor_give_master_ball"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.receive.c54755234441"),
                        choice -> choice.addEvents((player, npc) -> receiveMasterBall(player, npc)).close());
        ArcQuestAPI.registerDialogueTree(masterBall.build());

        // This follows the same pattern as HAIR_SUBMITTED_DIALOGUE: a different speaker key, and
        // continue queues the warning tree instead of ending a step.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(MASTER_BALL_RECEIVED_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_received"), dialogueId("master_ball_received"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.continue.7425b6adbc4a"),
                        choice -> choice.addEvents((player, npc) -> queueMasterBallWarning(player, npc)).close())
                .build());

        DialogueTreeBuilder warning = DialogueTreeBuilder.create(DOCTOR_MASTER_BALL_WARNING_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        String explanation = "这是大师球，是制造工艺最复杂、也最珍贵的精灵球。只要正确投出，它就一定能够捕捉到目标宝可梦。";
        warning.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_explanation"), dialogueId("master_ball_explanation"))
                .delay(delayFor(explanation)).autoNext("only_one");
        String onlyOne = "非常、非常、非常珍贵！哪怕是我，也只收藏了这么一颗。你要把它留给真正难得一见的传说宝可梦，明白吗？";
        warning.node("only_one")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_only_one"), dialogueId("master_ball_only_one"))
                .delay(delayFor(onlyOne)).autoNext("shiny");
        // The final warning node waits for "promise". finishMasterBallWarning runs only through
        // that choice.
        warning.node("shiny")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.master_ball_shiny"), dialogueId("master_ball_shiny"))
                .choice("promise", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.promise.c45a3ca7f143"),
                        choice -> choice.addEvents((player, npc) -> finishMasterBallWarning(player)).close());
        ArcQuestAPI.registerDialogueTree(warning.build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(XIAO_GOODBYE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.xiao_goodbye"), dialogueId("xiao_goodbye"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.goodbye.949d7e1c497d"),
                        choice -> choice.addEvents((player, npc) -> finishXiaoGoodbye(player)).close())
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_EPILOGUE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.doctor_epilogue"), dialogueId("doctor_epilogue"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.finish.2952282b6e46"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorEpilogue(player)).close())
                .build());

        // Like ISLAND_AFTER_DIALOGUE, leaving this tree runs no events.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESEARCH_AFTER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.research_after"), dialogueId("research_after"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.f13667f600da"), choice -> choice.close())
                .build());
    }

}
