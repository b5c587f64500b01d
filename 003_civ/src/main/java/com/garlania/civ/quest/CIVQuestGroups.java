/*
 * Registers five quest groups with the registration event, then sorts quests in the
 * "incandescentveritycore" namespace into them. register first declares each group with its
 * translated, colored name, a numeric value and a theme color. It then walks
 * QuestRegistry.getAll() and routes ARCHON and ADVENTURE quests by category. Growth, daily and
 * legendary quests are assigned afterwards from their own id lists. Only quests already in
 * QuestRegistry when register runs reach the champion road and adventure groups, and only those
 * two groups are counted in the closing log line.
 */
package com.garlania.civ.quest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestCatalog;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerGrowthQuestSetup;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.arcadia.arc_quest.api.event.registry.ArcQuestRegistrationEvent;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestGroupDefinition;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;

public final class CIVQuestGroups {
    /**
     * Group ids are built by id(), so all five share the mod namespace.
     */
    public static final ResourceLocation CHAMPION_ROAD = id("champion_road");
    public static final ResourceLocation ADVENTURE_QUESTS = id("adventure_quests");
    public static final ResourceLocation GROWTH_QUESTS = id("growth_quests");
    public static final ResourceLocation DAILY_COMMISSIONS = id("daily_commissions");
    public static final ResourceLocation LEGENDARY_PATH = id("legendary_path");
    /**
     * Translation keys for the group names; each is tinted with the same color passed as that
     * group's theme color.
     */
    public static final String CHAMPION_ROAD_TRANSLATION_KEY = "incandescentveritycore.quest_group.champion_road";
    public static final String ADVENTURE_QUESTS_TRANSLATION_KEY = "incandescentveritycore.quest_group.adventure_quests";
    public static final String GROWTH_QUESTS_TRANSLATION_KEY = "incandescentveritycore.quest_group.growth_quests";
    public static final String DAILY_COMMISSIONS_TRANSLATION_KEY = "incandescentveritycore.quest_group.daily_commissions";
    public static final String LEGENDARY_PATH_TRANSLATION_KEY = "incandescentveritycore.quest_group.legendary_path";

    private CIVQuestGroups() {
    }

    public static void register(ArcQuestRegistrationEvent.Quest event) {
        // The numeric argument differs per group (champion road 0, legendary path 1, adventure 2,
        // growth 3, daily 4), so the registration order here does not follow these values.
        event.registerGroup(new QuestGroupDefinition(
                CHAMPION_ROAD,
                Component.translatable(CHAMPION_ROAD_TRANSLATION_KEY).withColor(QuestCategory.ARCHON.getThemeColor()),
                0,
                QuestCategory.ARCHON.getThemeColor()
        ));

        event.registerGroup(new QuestGroupDefinition(
                ADVENTURE_QUESTS,
                Component.translatable(ADVENTURE_QUESTS_TRANSLATION_KEY).withColor(QuestCategory.ADVENTURE.getThemeColor()),
                2,
                QuestCategory.ADVENTURE.getThemeColor()
        ));

        event.registerGroup(new QuestGroupDefinition(
                GROWTH_QUESTS,
                Component.translatable(GROWTH_QUESTS_TRANSLATION_KEY).withColor(CIVTrainerGrowthQuestSetup.THEME_COLOR),
                3,
                CIVTrainerGrowthQuestSetup.THEME_COLOR
        ));

        event.registerGroup(new QuestGroupDefinition(
                DAILY_COMMISSIONS,
                Component.translatable(DAILY_COMMISSIONS_TRANSLATION_KEY).withColor(CIVDailyCommissionSetup.THEME_COLOR),
                4,
                CIVDailyCommissionSetup.THEME_COLOR
        ));

        // The legendary path uses a plain white color rather than a category or setup theme color.
        event.registerGroup(new QuestGroupDefinition(
                LEGENDARY_PATH,
                Component.translatable(LEGENDARY_PATH_TRANSLATION_KEY).withColor(0xFFFFFF),
                1,
                0xFFFFFF
        ));

        // These counters track only the two groups filled by the registry walk and feed the log
        // line at the end.
        int mainlineCount = 0;
        int sideQuestCount = 0;

        for (QuestDefinition quest : QuestRegistry.getAll()) {
            // Quests from other namespaces are skipped and never grouped by this loop.
            if (!"incandescentveritycore".equals(quest.getId().getNamespace())) {
                continue;
            }

            // Legendary status is worked out first because it overrides category: a quest is
            // legendary if it is the opening quest or the catalog finds it.
            boolean legendaryQuest = CIVLegendaryQuestSetup.OPENING_QUEST_ID.equals(quest.getId().toString())
                    || CIVLegendaryQuestCatalog.find(quest.getId().toString()) != null;
            // A legendary ARCHON quest fails this test and is not counted as mainline. It gets no
            // assignment in this loop, so the legendary assignments below are left to place it.
            if (QuestCategory.ARCHON.equals(quest.getCategory()) && !legendaryQuest) {
                event.assignQuestToGroup(quest.getId(), CHAMPION_ROAD);
                mainlineCount++;
                continue;
            }

            // Growth, daily and legendary ids are excluded so that an ADVENTURE quest from those
            // sets is assigned only by the dedicated loops below, not also to adventure quests.
            if (QuestCategory.ADVENTURE.equals(quest.getCategory())
                    && !CIVTrainerGrowthQuestSetup.QUEST_IDS.contains(quest.getId().toString())
                    && !CIVDailyCommissionSetup.ALL_QUEST_IDS.contains(quest.getId().toString())
                    && !legendaryQuest) {
                event.assignQuestToGroup(quest.getId(), ADVENTURE_QUESTS);
                sideQuestCount++;
            }
        }

        // These ids are assigned straight from the setup lists, whether or not the registry walk
        // saw them. A malformed id string makes ResourceLocation.parse throw and stops
        // registration.
        for (String questId : CIVTrainerGrowthQuestSetup.QUEST_IDS) {
            event.assignQuestToGroup(ResourceLocation.parse(questId), GROWTH_QUESTS);
        }

        for (String questId : CIVDailyCommissionSetup.ALL_QUEST_IDS) {
            event.assignQuestToGroup(ResourceLocation.parse(questId), DAILY_COMMISSIONS);
        }

        // The opening quest is assigned by itself, separately from the catalog chains that follow.
        event.assignQuestToGroup(
                ResourceLocation.parse(CIVLegendaryQuestSetup.OPENING_QUEST_ID),
                LEGENDARY_PATH
        );
        for (CIVLegendaryQuestCatalog.Chain chain : CIVLegendaryQuestCatalog.chains()) {
            event.assignQuestToGroup(chain.questResource(), LEGENDARY_PATH);
        }

        CIVCoreMod.LOGGER.info(
                "[ArcQuest] Assigned CIV quests to groups: mainline={}, sideQuests={}",
                mainlineCount,
                sideQuestCount
        );
    }

    /**
     * Builds an id in the mod namespace, for example "champion_road" becomes
     * incandescentveritycore:champion_road.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }
}
