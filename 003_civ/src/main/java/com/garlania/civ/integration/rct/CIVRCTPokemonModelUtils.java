/*
 * Cleans trainer Pokemon fields before use, turning missing or unrecognised values into an empty
 * string.
 */
package com.garlania.civ.integration.rct;

import com.cobblemon.mod.common.api.pokemon.Natures;
import com.garlania.civ.CIVCoreMod;

/**
 * Small CIVC-side normalization helpers for RCT trainer Pokemon data.
 */
public final class CIVRCTPokemonModelUtils {

    private CIVRCTPokemonModelUtils() {
    }

    /**
     * A name is kept only when the nature registry resolves it; a lookup that throws counts as
     * unknown, is logged with the caller's context, and yields an empty string.
     */
    public static String normalizeNature(String nature, String context) {
        if (nature == null || nature.isBlank()) return "";
        try {
            if (Natures.getNature(nature) != null) {
                return nature;
            }
        } catch (RuntimeException ignored) {
        }
        CIVCoreMod.LOGGER.warn("[TrainerTeam] Unknown nature '{}' for {}; using a random nature", nature, context);
        return "";
    }

    public static String normalizeHeldItem(String heldItem) {
        // A missing item becomes an empty id.
        return heldItem == null ? "" : heldItem;
    }
}
