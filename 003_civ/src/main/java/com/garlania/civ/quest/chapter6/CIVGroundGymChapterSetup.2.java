package com.garlania.civ.quest.chapter6;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/**
 * Builds and registers every dialogue tree for the ground gym chapter: the guide at the entrance,
 * the gym leader and the restaurant scene after it. The public id constants are the keys other
 * code uses to open these trees, so each must match the id given to DialogueTreeBuilder.create
 * below.
 */
public final class CIVGroundGymChapterSetup {

    public static final String GUIDE_INTRO_DIALOGUE = id("ground_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("ground_gym_guide_repeat");
    public static final String LEADER_INTRO_DIALOGUE = id("ground_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("ground_gym_leader_rematch");
    public static final String LEADER_PLAYER_LOST_DIALOGUE = id("ground_gym_leader_player_lost");
    public static final String LEADER_DEFEATED_DIALOGUE = id("ground_gym_leader_defeated");
    public static final String LEADER_RETURN_TO_LAPILAZ_DIALOGUE = id("ground_gym_leader_return_to_lapilaz");
    public static final String LEADER_AFTER_BADGE_DIALOGUE = id("ground_gym_leader_after_badge");
    public static final String RESTAURANT_INTRO_DIALOGUE = id("ground_chapter_restaurant_intro");
    public static final String RESTAURANT_ORDER_DIALOGUE = id("ground_chapter_restaurant_order");
    public static final String RESTAURANT_DEPART_DIALOGUE = id("ground_chapter_restaurant_depart");
    public static final String RESTAURANT_AFTER_DIALOGUE = id("ground_chapter_restaurant_after");
    public static final String RESTAURANT_MERCHANT_DIALOGUE = id("ground_chapter_restaurant_merchant");

    /**
     * The guide's intro runs its tips on timers and ends when the player leaves, which calls
     * finishGuide. The repeat tree is a short one-choice reply with no quest events.
     */
    private static void registerGuideDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.32d110947734"));

        // This literal is passed only to delayFor. The text on screen comes from the translation
        // key, so if that translation is reworded, update this string too or the pause will no
        // longer fit what is shown. The same holds for the other local strings passed to delayFor.
        String waking = "ZZZZZ……嗯？你是谁？来挑战道馆的吗？好吧，我先把该说的告诉你，免得你进去以后吃亏……";
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_waking"), dialogueId("guide_waking"))
                .delay(delayFor(waking))
                .autoNext("strength");

        String strength = "地面系招式克制火、电、毒、岩石和钢属性。带着这些属性的宝可梦时，可别只顾着正面硬拼。";
        intro.node("strength")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_strength"), dialogueId("guide_strength"))
                .delay(delayFor(strength))
                .autoNext("weakness");

        String weakness = "水、草和冰属性能有效克制地面系。先观察对手，再让合适的伙伴上场，会轻松不少……";
        intro.node("weakness")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_weakness"), dialogueId("guide_weakness"))
                .delay(delayFor(weakness))
                .autoNext("immune");

        String immune = "还有，飞行属性和拥有飘浮特性的宝可梦完全不怕地面系招式。这个优势，可要好好利用。";
        intro.node("immune")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_immune"), dialogueId("guide_immune"))
                .delay(delayFor(immune))
                .autoNext("sleep");

        // This node has no delay or autoNext, so the sequence stops here until the player picks
        // "done".
        intro.node("sleep")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_sleep"), dialogueId("guide_sleep"))
                .choice("done", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.done.5c264ceb88cb"), choice -> choice.goTo("good_luck"));

        String goodLuck = "嗯……加油。脚下站稳一点，别被馆主的攻势吓住……ZZZZZZ……";
        intro.node("good_luck")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_good_luck"), dialogueId("guide_good_luck"))
                .delay(delayFor(goodLuck))
                .autoNext("asleep");

        // Overrides the tree's npc speaker for this node only. The badge and money nodes of the
        // leader's defeat tree use the same speaker key.
        intro.node("asleep")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_asleep"), dialogueId("guide_asleep"))
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.981ec8612f37"), choice -> choice
                        .addEvents((player, npc) -> finishGuide(player))
                        .close());

        // Placed after the last node, "asleep", is declared, and that same name is passed to
        // addNodes. If nodes are added after it or "asleep" is renamed, move this call and change
        // the name to match.
        CIVDifficultyDialogue.addChoiceToCurrentNode(intro);
        CIVDifficultyDialogue.addNodes(intro, "asleep");

        // Built only after the difficulty nodes are added, so that they are part of the registered
        // tree.
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.32d110947734"));
        repeat.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.guide_repeat"), dialogueId("guide_repeat"))
                .choice("remember", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.remember.4c278ad1ebf3"), choice -> choice.close());

        // In the repeat tree the only node is "start", so this is the node name passed to
        // addNodes.
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");

        ArcQuestAPI.registerDialogueTree(repeat.build());
    }

    /**
     * Leader trees, one for each battle state. The first accept calls acceptChallenge, while the
     * rematch choice calls queueBattle. Declining a rematch or a return only closes the dialogue
     * and changes nothing.
     */
    private static void registerLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"));

        String welcome = "欢迎来到地面系道馆，挑战者。岩层会记住每一次震动，大地也会回应真正坚定的脚步。";
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_welcome"), dialogueId("leader_welcome"))
                .delay(delayFor(welcome))
                .autoNext("pulse");

        intro.node("pulse")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_pulse"), dialogueId("leader_pulse"))
                .choice("battle", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.battle.2bcb665ac864"), choice -> choice
                        .addEvents((player, npc) -> acceptChallenge(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(intro.build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_rematch"), dialogueId("leader_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.again.4c783df4fc0e"), choice -> choice
                        .addEvents((player, npc) -> queueBattle(player))
                        .close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.later.13ed788b3193"), choice -> choice.close())
                .build());

        DialogueTreeBuilder playerLost = DialogueTreeBuilder.create(LEADER_PLAYER_LOST_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"));
        String invincible = "只要还立于大地之上，我就是，无敌的！不过你的脚步并没有动摇，休整之后再来挑战吧。";
        playerLost.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_player_lost"), dialogueId("leader_player_lost"))
                .choice("return", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return.afa46e4e2ed2"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(playerLost.build());

        // After a win, the badge and the money are granted by two different choices.
        // giveGroundBadgeOnce runs on "receive", and claimLeaderReward runs only when "continue"
        // is picked on the last node.
        DialogueTreeBuilder defeated = DialogueTreeBuilder.create(LEADER_DEFEATED_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"));

        String admit = "败了吗……看来我和大地的联系依旧不够。你的队伍抓住了每一次机会，这场胜利属于你。";
        defeated.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_defeated"), dialogueId("leader_defeated"))
                .delay(delayFor(admit))
                .autoNext("badge");

        defeated.node("badge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_badge"), dialogueId("leader_badge"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.receive.3d4415e78632"), choice -> choice
                        .addEvents((player, npc) -> giveGroundBadgeOnce(player))
                        .goTo("received"));

        defeated.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.ground_badge_received"), dialogueId("ground_badge_received"))
                .delay(2400)
                .autoNext("money_received");

        defeated.node("money_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(CIVGymMoneyRewards.receivedDialogue(5), dialogueId("ground_gym_money_received"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.continue.0e86f04e229d"), choice -> choice
                        .addEvents((player, npc) -> claimLeaderReward(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(defeated.build());

        // Offered as its own tree, separate from the defeat sequence. Only "accept" calls
        // returnToLapilaz.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_RETURN_TO_LAPILAZ_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_return_to_lapilaz"), dialogueId("leader_return_to_lapilaz"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return_to_lapilaz.accept"), choice -> choice
                        .addEvents((player, npc) -> returnToLapilaz(player))
                        .close())
                .choice("decline", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.return_to_lapilaz.decline"), choice -> choice.close())
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ground_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.leader_after_badge"), dialogueId("leader_after_badge"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.goodbye.c67b9bbd48a4"), choice -> choice.close())
                .build());
    }

    /**
     * Restaurant trees. The first order goes through beginRestaurantOrder, while the repeat-order
     * tree and the merchant tree call queueRestaurantShop instead. All three "buy" choices share
     * one translation key.
     */
    private static void registerRestaurantDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(RESTAURANT_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));

        String waiting = "你终于来了！我等你好久了，连菜单都快背下来了。挑战地面系道馆一定很辛苦吧？";
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_waiting"), dialogueId("restaurant_waiting"))
                .delay(delayFor(waiting))
                .autoNext("eat");

        intro.node("eat")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_eat"), dialogueId("restaurant_eat"))
                .choice("hungry", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.hungry.d189aa7090b1"), choice -> choice.goTo("order"));

        intro.node("order")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_order"), dialogueId("restaurant_order"))
                .choice("buy", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.buy.7cf40bbd23ed"), choice -> choice
                        .addEvents((player, npc) -> beginRestaurantOrder(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(intro.build());

        // Used for later visits once the first order has begun. It has no intro lines and goes
        // straight to the shop choice.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESTAURANT_ORDER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_order_repeat"), dialogueId("restaurant_order_repeat"))
                .choice("buy", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.buy.7cf40bbd23ed"), choice -> choice
                        .addEvents((player, npc) -> queueRestaurantShop(player))
                        .close())
                .build());

        // The finishMeal text only sets the timer before "depart". finishRestaurant runs only if
        // the player picks "go".
        DialogueTreeBuilder depart = DialogueTreeBuilder.create(RESTAURANT_DEPART_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));

        String finishMeal = "呼……吃饱了！谢谢你陪我一起点菜。海图、补给，还有最重要的好心情，全都准备好了！";
        depart.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_finish_meal"), dialogueId("restaurant_finish_meal"))
                .delay(delayFor(finishMeal))
                .autoNext("depart");

        depart.node("depart")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_depart"), dialogueId("restaurant_depart"))
                .choice("go", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.go.11a530ee795e"), choice -> choice
                        .addEvents((player, npc) -> finishRestaurant(player))
                        .close());

        ArcQuestAPI.registerDialogueTree(depart.build());

        // After the restaurant step this tree triggers no events; its only choice closes the
        // dialogue.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESTAURANT_AFTER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_after"), dialogueId("restaurant_after"))
                .choice("ready", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.ready.64d16906d1fa"), choice -> choice.close())
                .build());

        // The merchant tree calls the same queueRestaurantShop as the repeat-order tree, under a
        // different speaker, and adds a "leave" choice that only closes.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(RESTAURANT_MERCHANT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.986f7b43c797"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.restaurant_merchant"), dialogueId("restaurant_merchant"))
                .choice("buy", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.buy.7cf40bbd23ed"), choice -> choice
                        .addEvents((player, npc) -> queueRestaurantShop(player))
                        .close())
                .choice("leave", DialogueText.translatable("dialogue.incandescentveritycore.ground_gym.choice.leave.f2f0ab3b1416"), choice -> choice.close())
                .build());
    }

}
