/*
 * Creates quest builders with CIV defaults: the quest cannot be abandoned, and chapters use
 * Cobblemon level-up sounds. It also wraps quest text so titles show a recommended level and
 * descriptions gain extra lines. Each wrapper pairs a per-player resolver with a fallback that is
 * computed once, when the wrapper is built, by resolving with a null player and context.
 */
package com.garlania.civ.quest;

import com.cobblemon.mod.common.CobblemonSounds;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;

public final class CIVQuestBuilder {
    private CIVQuestBuilder() {
    }

    public static QuestBuilder create(String id) {
        return configure(QuestBuilder.create(id));
    }

    public static QuestBuilder create(ResourceLocation id) {
        return configure(QuestBuilder.create(id));
    }

    /**
     * For example, level 30 gives the title, two spaces, then the recommended-level text with 30
     * in gold bold.
     */
    public static QuestText recommendedLevelTitle(String titleKey, int level) {
        Component fallback = recommendedLevelTitleComponent(titleKey, level);
        return QuestText.of(
                (player, ctx) -> recommendedLevelTitleComponent(titleKey, level),
                fallback
        );
    }

    public static QuestText withGymGuideDimensionHint(QuestText description) {
        // The wrapped description is resolved here with a null player and context at build time.
        // The lambda resolves it again with the real player on each use.
        Component fallback = withGymGuideDimensionHint(description.resolve(null, null));
        return QuestText.of(
                (player, ctx) -> withGymGuideDimensionHint(description.resolve(player, ctx)),
                fallback
        );
    }

    public static QuestText withGoldenNote(QuestText description, String noteKey) {
        Component fallback = withGoldenNote(description.resolve(null, null), noteKey);
        return QuestText.of(
                (player, ctx) -> withGoldenNote(description.resolve(player, ctx), noteKey),
                fallback
        );
    }

    private static Component withGymGuideDimensionHint(Component description) {
        // copy() keeps the resolved description unchanged while the newline and the gym hint are
        // appended to the copy.
        return description.copy()
                .append("\n")
                .append(Component.translatable("quest.incandescentveritycore.gym_guide.dimension_hint", WorldUtils.GYMS_NAME));
    }

    private static Component withGoldenNote(Component description, String noteKey) {
        // Appends the note on a new line in gold.
        return description.copy()
                .append("\n")
                .append(Component.translatable(noteKey).withStyle(ChatFormatting.GOLD));
    }

    private static Component recommendedLevelTitleComponent(String titleKey, int level) {
        return Component.translatable(titleKey)
                .append(Component.literal("  "))
                .append(Component.translatable("quest.incandescentveritycore.recommended_level", level)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    /**
     * Both create overloads apply these same defaults.
     */
    private static QuestBuilder configure(QuestBuilder builder) {
        return builder
                .cannotAbandon()
                .chapterStartSound(CobblemonSounds.LEVELUP_START)
                .chapterCompleteSound(CobblemonSounds.LEVELUP);
    }
}
