/*
 * Builds texture locations for quest history images, with one section folder per quest kind and
 * one image per phase. For example, side("incandescentveritycore:foo", "start") gives
 * incandescentveritycore:textures/quest/history_image/side/foo/start.png.
 */
package com.garlania.civ.quest;

import net.minecraft.resources.ResourceLocation;

public final class CIVQuestHistoryImages {
    private CIVQuestHistoryImages() {
    }

    public static ResourceLocation side(String questId, String phaseId) {
        return historyImage("side", questId, phaseId);
    }

    public static ResourceLocation growth(String questId, String phaseId) {
        return historyImage("growth", questId, phaseId);
    }

    public static ResourceLocation daily(String questId, String phaseId) {
        return historyImage("daily", questId, phaseId);
    }

    public static ResourceLocation legendary(String questId, String phaseId) {
        return historyImage("legendary", questId, phaseId);
    }

    private static ResourceLocation historyImage(String section, String questId, String phaseId) {
        // Everything up to the first colon is dropped, so any namespace in the quest id is
        // ignored. An id with no colon is used whole as the path.
        int separator = questId.indexOf(':');
        String questPath = separator >= 0 ? questId.substring(separator + 1) : questId;
        return ResourceLocation.fromNamespaceAndPath(
                "incandescentveritycore",
                "textures/quest/history_image/" + section + "/" + questPath + "/" + phaseId + ".png"
        );
    }
}
