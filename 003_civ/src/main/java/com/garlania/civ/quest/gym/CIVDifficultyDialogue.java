/*
 * Builds the dialogue-tree nodes that let a player see and pick a difficulty, in two flows with
 * the same layout. The prologue flow, under its own id prefix, stores a pending difficulty with
 * CIVDifficultyService.setPrologueChoice and commits it only when the player continues on to the
 * caller's next node. The regular flow, under PREFIX, writes the difficulty at once with
 * CIVDifficultyService.set and returns to the caller's node. Both flows offer a chain of four
 * timed info nodes, send HARD through two confirmations and BABY through one, and apply EASY and
 * NORMAL directly. addChoiceToCurrentNode links into the regular flow's prompt node, which
 * addNodes declares.
 */
package com.garlania.civ.quest.gym;

import com.garlania.civ.data.player.CIVDifficulty;
import com.garlania.civ.integration.rct.CIVDifficultyService;


import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

/**
 * Holds only static methods and keeps no state between calls; every method writes straight into
 * the builder it is given.
 */
public final class CIVDifficultyDialogue {

    /**
     * Starts every node and choice id of the regular flow. The prologue flow uses
     * "civ_prologue_difficulty_" instead, so both flows can sit on one builder without their ids
     * colliding.
     */
    private static final String PREFIX = "civ_difficulty_";

    /**
     * Not instantiable; every entry point is static.
     */
    private CIVDifficultyDialogue() {
    }

    /**
     * Adds a gold entry choice to whichever node the builder is currently building. It jumps to
     * "civ_difficulty_prompt", and only addNodes declares that node, so addNodes must also run on
     * this builder for the jump to land.
     */
    public static void addChoiceToCurrentNode(DialogueTreeBuilder builder) {
        builder.choice(PREFIX + "open",
                DialogueText.of(
                        (player, npc) -> Component.translatable("dialogue.incandescentveritycore.difficulty.choice.open")
                                .withStyle(ChatFormatting.GOLD)
                ),
                choice -> choice.goTo(PREFIX + "prompt")
        );
    }

    /**
     * Builds the prologue flow. Choices here only store a pending difficulty through
     * setPrologueChoice. commitPrologueChoice runs only from the continue choice on the changed
     * node, which is also the only step in this flow that goes to nextNode.
     */
    public static void addInitialChoice(DialogueTreeBuilder builder, String nextNode) {
        String prefix = "civ_prologue_difficulty_";
        // The helper call right after this node attaches the info choice and the four difficulty
        // choices to this prompt.
        builder.node(prefix + "prompt")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.initial_prompt"), prefix + "prompt");
        addInitialDifficultyChoices(builder, prefix, nextNode);

        // Start of the info chain. Each node moves on by itself after its delay (4200, 5200, 6200,
        // then 6200). The last node leads to select, not back to prompt.
        builder.node(prefix + "info_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_1"), prefix + "info_1")
                .delay(42 * 100)
                .autoNext(prefix + "info_2");
        builder.node(prefix + "info_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_2"), prefix + "info_2")
                .delay(52 * 100)
                .autoNext(prefix + "info_3");
        builder.node(prefix + "info_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_3"), prefix + "info_3")
                .delay(62 * 100)
                .autoNext(prefix + "info_4");
        builder.node(prefix + "info_4")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_4"), prefix + "info_4")
                .delay(62 * 100)
                .autoNext(prefix + "select");
        // Shows the same prompt text again with the same choice set, so the player can pick after
        // reading the info. Its info choice can restart the chain.
        builder.node(prefix + "select")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.initial_prompt"), prefix + "select");
        addInitialDifficultyChoices(builder, prefix, nextNode);

        // HARD takes two steps. This node only forwards to the final confirmation, and
        // reconsidering returns to select rather than the opening prompt.
        builder.node(prefix + "hard_confirmation")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                                "dialogue.incandescentveritycore.difficulty.hard_confirmation",
                                Component.translatable("dialogue.incandescentveritycore.difficulty.hard_recommended_rank")
                                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                        )),
                        prefix + "hard_confirmation")
                .choice(prefix + "hard_confirm",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.confirm"),
                        choice -> choice.goTo(prefix + "hard_final_confirmation"))
                .choice(prefix + "hard_reconsider",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.reconsider"),
                        choice -> choice.goTo(prefix + "select"));
        // BABY needs a single confirmation. Confirming stores BABY as the pending prologue choice
        // before moving to changed.
        builder.node(prefix + "baby_confirmation")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.baby_confirmation"),
                        prefix + "baby_confirmation")
                .choice(prefix + "baby_confirm",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.confirm"),
                        choice -> choice.addEvents((player, npc) -> CIVDifficultyService.setPrologueChoice(player, CIVDifficulty.BABY))
                                .goTo(prefix + "changed"))
                .choice(prefix + "baby_reconsider",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.reconsider"),
                        choice -> choice.goTo(prefix + "select"));

        // Only confirming here stores HARD as the pending choice. Backing out at either HARD step
        // leaves the pending value unchanged.
        builder.node(prefix + "hard_final_confirmation")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                                "dialogue.incandescentveritycore.difficulty.hard_final_confirmation"
                        ).withStyle(ChatFormatting.RED)),
                        prefix + "hard_final_confirmation")
                .choice(prefix + "hard_final_confirm",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.confirm"),
                        choice -> choice.addEvents((player, npc) -> CIVDifficultyService.setPrologueChoice(player, CIVDifficulty.HARD))
                                .goTo(prefix + "changed"))
                .choice(prefix + "hard_final_reconsider",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.reconsider"),
                        choice -> choice.goTo(prefix + "select"));

        // The difficulty name comes from CIVDifficultyService.get each time the node is shown, not
        // when the tree is built. Continue commits the pending choice and leaves to nextNode.
        builder.node(prefix + "changed")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                        "dialogue.incandescentveritycore.difficulty.changed",
                        CIVDifficultyService.get(player).displayName()
                )), prefix + "changed")
                .choice(prefix + "continue",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.continue"),
                        choice -> choice.addEvents((player, npc) -> CIVDifficultyService.commitPrologueChoice(player))
                                .goTo(nextNode));
    }

    /**
     * Appends the info choice and one choice per difficulty to the current node. It is called
     * twice, for prompt and for select, so both nodes carry the same choice ids. HARD goes to
     * hard_confirmation and BABY to baby_confirmation. EASY and NORMAL store the pending choice
     * and go to changed.
     */
    private static void addInitialDifficultyChoices(DialogueTreeBuilder builder, String prefix, String nextNode) {
        builder.choice(prefix + "info",
                DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.info"),
                choice -> choice.goTo(prefix + "info_1"));
        // The fixed on-screen order is BABY, EASY, NORMAL, HARD.
        for (CIVDifficulty difficulty : orderedDifficulties()) {
            // The label is a lambda, so choiceLabel builds a new component each time the choice is
            // displayed.
            builder.choice(prefix + difficulty.id(),
                    DialogueText.of((player, npc) -> choiceLabel(difficulty)),
                    choice -> {
                        if (difficulty == CIVDifficulty.HARD) {
                            choice.goTo(prefix + "hard_confirmation");
                        } else if (difficulty == CIVDifficulty.BABY) {
                            choice.goTo(prefix + "baby_confirmation");
                        } else {
                            // EASY and NORMAL skip confirmation. The pending choice is stored when
                            // the choice fires, and the dialogue moves straight to changed.
                            choice.addEvents((player, npc) -> CIVDifficultyService.setPrologueChoice(player, difficulty))
                                    .goTo(prefix + "changed");
                        }
                    });
        }
    }

    /**
     * Builds the regular flow, which returns to returnNode on cancel or after a change. It always
     * passes initial=false, so the prompt shows the player's current difficulty.
     */
    public static void addNodes(DialogueTreeBuilder builder, String returnNode) {
        addNodes(builder, returnNode, false);
    }

    private static void addNodes(DialogueTreeBuilder builder, String returnNode, boolean initial) {
        builder.node(PREFIX + "prompt")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                        initial ? "dialogue.incandescentveritycore.difficulty.initial_prompt"
                                : "dialogue.incandescentveritycore.difficulty.current",
                        initial ? new Object[]{} : new Object[]{CIVDifficultyService.get(player).displayName()}
                )), PREFIX + "current")
                .choice(PREFIX + "info",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.info"),
                        choice -> choice.goTo(PREFIX + "info_1"))
                .choice(PREFIX + "cancel",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.return"),
                        choice -> choice.goTo(returnNode));
        // The difficulty choices come after info and cancel, so the prompt lists info, return,
        // then the four difficulties.
        addDifficultyChoices(builder);

        // Uses the same timed info chain as the prologue. Here it ends at switch_prompt, a
        // separate node with its own return choice.
        builder.node(PREFIX + "info_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_1"), PREFIX + "info_1")
                .delay(42 * 100)
                .autoNext(PREFIX + "info_2");
        builder.node(PREFIX + "info_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_2"), PREFIX + "info_2")
                .delay(52 * 100)
                .autoNext(PREFIX + "info_3");
        builder.node(PREFIX + "info_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_3"), PREFIX + "info_3")
                .delay(62 * 100)
                .autoNext(PREFIX + "info_4");
        builder.node(PREFIX + "info_4")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.info_4"), PREFIX + "info_4")
                .delay(62 * 100)
                .autoNext(PREFIX + "switch_prompt");
        // The return choice here has the id cancel_after_info, so it differs from the prompt
        // node's cancel id.
        builder.node(PREFIX + "switch_prompt")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.switch_prompt"), PREFIX + "switch_prompt")
                .choice(PREFIX + "cancel_after_info",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.return"),
                        choice -> choice.goTo(returnNode));
        // Attaches the four difficulty choices a second time, this time to switch_prompt.
        addDifficultyChoices(builder);

        // Every path that changes the difficulty ends here. The name shown is read from
        // CIVDifficultyService.get when the node is displayed, and the only way out is back to
        // returnNode.
        builder.node(PREFIX + "changed")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                        "dialogue.incandescentveritycore.difficulty.changed",
                        CIVDifficultyService.get(player).displayName()
                )), PREFIX + "changed")
                .choice(PREFIX + "return",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.return"),
                        choice -> choice.goTo(returnNode));
        // Unlike the prologue version, reconsidering returns to prompt, which shows the current
        // difficulty again.
        builder.node(PREFIX + "hard_confirmation")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                                "dialogue.incandescentveritycore.difficulty.hard_confirmation",
                                Component.translatable("dialogue.incandescentveritycore.difficulty.hard_recommended_rank")
                                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                        )),
                        PREFIX + "hard_confirmation")
                .choice(PREFIX + "hard_confirm",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.confirm"),
                        choice -> choice.goTo(PREFIX + "hard_final_confirmation"))
                .choice(PREFIX + "hard_reconsider",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.reconsider"),
                        choice -> choice.goTo(PREFIX + "prompt"));
        // Confirming writes BABY directly with set. This flow has no separate commit step.
        builder.node(PREFIX + "baby_confirmation")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.difficulty.baby_confirmation"),
                        PREFIX + "baby_confirmation")
                .choice(PREFIX + "baby_confirm",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.confirm"),
                        choice -> choice.addEvents((player, npc) -> CIVDifficultyService.set(player, CIVDifficulty.BABY))
                                .goTo(PREFIX + "changed"))
                .choice(PREFIX + "baby_reconsider",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.reconsider"),
                        choice -> choice.goTo(PREFIX + "prompt"));

        // Second HARD step. Only this confirm choice calls set with HARD, so backing out at either
        // step keeps the old difficulty.
        builder.node(PREFIX + "hard_final_confirmation")
                .say(DialogueText.of((player, npc) -> Component.translatable(
                                "dialogue.incandescentveritycore.difficulty.hard_final_confirmation"
                        ).withStyle(ChatFormatting.RED)),
                        PREFIX + "hard_final_confirmation")
                .choice(PREFIX + "hard_final_confirm",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.confirm"),
                        choice -> choice.addEvents((player, npc) -> CIVDifficultyService.set(player, CIVDifficulty.HARD))
                                .goTo(PREFIX + "changed"))
                .choice(PREFIX + "hard_final_reconsider",
                        DialogueText.translatable("dialogue.incandescentveritycore.difficulty.choice.reconsider"),
                        choice -> choice.goTo(PREFIX + "prompt"));
    }

    /**
     * Keeps the same order as orderedDifficulties. A new difficulty has to be added here, in that
     * array, and in choiceColor.
     */
    private static void addDifficultyChoices(DialogueTreeBuilder builder) {
        addDifficultyChoice(builder, CIVDifficulty.BABY);
        addDifficultyChoice(builder, CIVDifficulty.EASY);
        addDifficultyChoice(builder, CIVDifficulty.NORMAL);
        addDifficultyChoice(builder, CIVDifficulty.HARD);
    }

    /**
     * Regular-flow counterpart of the prologue routing. HARD and BABY go to their confirmation
     * nodes, while EASY and NORMAL call set immediately and jump to changed.
     */
    private static void addDifficultyChoice(DialogueTreeBuilder builder, CIVDifficulty difficulty) {
        builder.choice(PREFIX + difficulty.id(),
                DialogueText.of((player, npc) -> choiceLabel(difficulty)),
                choice -> {
                    if (difficulty == CIVDifficulty.HARD) {
                        choice.goTo(PREFIX + "hard_confirmation");
                    } else if (difficulty == CIVDifficulty.BABY) {
                        choice.goTo(PREFIX + "baby_confirmation");
                    } else {
                        choice.addEvents((player, npc) -> CIVDifficultyService.set(player, difficulty))
                                .goTo(PREFIX + "changed");
                    }
                });
    }

    /**
     * Returns a new array on each call. The prologue helper iterates over it to add its choices.
     */
    private static CIVDifficulty[] orderedDifficulties() {
        return new CIVDifficulty[]{
                CIVDifficulty.BABY,
                CIVDifficulty.EASY,
                CIVDifficulty.NORMAL,
                CIVDifficulty.HARD
        };
    }

    /**
     * Copies displayName before styling, because withStyle on a MutableComponent changes that
     * component in place. BABY also gets the no-level-lock suffix appended. For example, EASY
     * yields a green copy of its display name with nothing appended.
     */
    private static Component choiceLabel(CIVDifficulty difficulty) {
        Component label = difficulty.displayName().copy();
        if (difficulty == CIVDifficulty.BABY) {
            label = label.copy()
                    .append(Component.translatable("dialogue.incandescentveritycore.difficulty.choice.baby_no_level_lock"));
        }
        return label.copy().withStyle(choiceColor(difficulty));
    }

    private static ChatFormatting choiceColor(CIVDifficulty difficulty) {
        // A switch expression over an enum with no default only compiles when every constant has a
        // case. Adding a CIVDifficulty constant therefore forces a new colour entry here.
        return switch (difficulty) {
            case BABY -> ChatFormatting.AQUA;
            case EASY -> ChatFormatting.GREEN;
            case NORMAL -> ChatFormatting.GOLD;
            case HARD -> ChatFormatting.RED;
        };
    }
}
