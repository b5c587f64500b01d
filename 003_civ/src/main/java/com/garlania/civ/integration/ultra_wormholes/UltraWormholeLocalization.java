/*
 * Turns known English message strings into translatable components under the
 * cobblemon_ultra_wormholes. key prefix, so each client can show them in its own language. Exact
 * texts go through a lookup table in fixed. Texts with a known prefix and suffix go through
 * dynamic, which cuts out the embedded Pokémon name and passes it as a translation argument, using
 * the species' translated name when Cobblemon knows the name. Both localize overloads try fixed
 * first and then dynamic. The String form falls back to a literal, and the Component form returns
 * the message unchanged.
 */
package com.garlania.civ.integration.ultra_wormholes;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public final class UltraWormholeLocalization {
    private static final String PREFIX = "cobblemon_ultra_wormholes.";

    private UltraWormholeLocalization() {}

    /**
     * Never returns null: text that matches nothing becomes a literal component holding the same
     * text.
     */
    public static MutableComponent localize(String text) {
        MutableComponent fixed = fixed(text);
        if (fixed != null) {
            return fixed;
        }
        MutableComponent dynamic = dynamic(text);
        return dynamic != null ? dynamic : Component.literal(text);
    }

    public static Component localize(Component message) {
        // Only single-part messages are rebuilt. A component with siblings would lose its parts if
        // it were rebuilt from getString, so it is returned as is.
        if (message == null || !message.getSiblings().isEmpty()) {
            return message;
        }

        String text = message.getString();
        MutableComponent localized = fixed(text);
        if (localized == null) {
            localized = dynamic(text);
        }
        // Copies the original style, such as colour and formatting, onto the translated
        // replacement.
        return localized == null ? message : localized.withStyle(message.getStyle());
    }

    /**
     * Matches the whole string exactly, including leading symbols and trailing spaces. Any other
     * text returns null, so the caller tries dynamic next.
     */
    private static MutableComponent fixed(String text) {
        String key = switch (text) {
            case "Ultra Beast bosses cannot be caught during the raid." -> "message.capture_during_raid";
            case "An Ultra Wormhole is already active!" -> "message.already_active";
            case "Failed to open Ultra Wormhole event. Check configured Ultra Beast IDs." -> "message.open_failed";
            case "You have no usable Pokemon!" -> "message.no_usable_pokemon";
            case "Use Beast Ball" -> "reward.use_beast_ball";
            case "Take item rewards" -> "reward.take_items";
            case "Spend 1 Beast Ball to receive a copy, or take item rewards instead." -> "reward.prompt";
            case "Your party and PC are full. Your Beast Ball was returned." -> "reward.storage_full";
            case "You no longer have a Beast Ball. Item rewards granted instead." -> "reward.no_beast_ball";
            case "No active Ultra Wormhole event." -> "command.no_active_event";
            case "Ultra Wormhole closed." -> "command.closed";
            case "An Ultra Wormhole is currently active." -> "command.status_active";
            case "No Ultra Wormhole is active." -> "command.status_inactive";
            case "Ultra Wormholes config reloaded. Active encounters keep their current spawned boss, but new rewards and future events now use the updated config." -> "command.reload_active";
            case "Ultra Wormholes config reloaded and the next wormhole timer was refreshed." -> "command.reload_scheduled";
            case "Ultra Wormholes config reloaded. Automatic scheduling is disabled, so events will only start manually via /wormhole start." -> "command.reload_manual";
            case "Could not trigger Ultra Wormhole event (already active, no players online, or no valid spawn position)." -> "command.trigger_failed";
            case "Triggering Ultra Wormhole event..." -> "command.triggering";
            case "Click to add a Xaero waypoint" -> "message.xaero_waypoint";
            case "Click to add a JourneyMap waypoint" -> "message.journeymap_waypoint";
            case "⚡ An Ultra Wormhole has opened at " -> "announcement.open";
            case "✔ The Ultra Wormhole has closed. The Ultra Beast was defeated!" -> "announcement.defeated";
            case "✖ The Ultra Wormhole has closed. The Ultra Beast retreated back through!" -> "announcement.timeout";
            case "✖ The Ultra Wormhole has been forcibly closed." -> "announcement.manual";
            default -> null;
        };
        return key == null ? null : Component.translatable(PREFIX + key);
    }

    /**
     * Each pattern is a prefix and suffix pair, and the first match wins. For "The Nihilego
     * collapsed.", between yields "Nihilego", which goes through pokemonName as the argument of
     * reward.collapsed.
     */
    private static MutableComponent dynamic(String text) {
        if (text.startsWith("The ") && text.endsWith(" collapsed.")) {
            return Component.translatable(PREFIX + "reward.collapsed", pokemonName(between(text, "The ", " collapsed.")));
        }
        if (text.startsWith("You received a copy of ") && text.endsWith(" in exchange for 1 Beast Ball.")) {
            return Component.translatable(PREFIX + "reward.pokemon_received", pokemonName(between(text, "You received a copy of ", " in exchange for 1 Beast Ball.")));
        }
        if (text.startsWith("You received Ultra Wormhole rewards from ") && text.endsWith(".")) {
            return Component.translatable(PREFIX + "reward.items_received", pokemonName(between(text, "You received Ultra Wormhole rewards from ", ".")));
        }
        if (text.startsWith("Triggering Ultra Wormhole event with ") && text.endsWith("...")) {
            return Component.translatable(PREFIX + "command.triggering_species", pokemonName(between(text, "Triggering Ultra Wormhole event with ", "...")));
        }
        if (text.startsWith("A shiny ") && text.endsWith(" has emerged!")) {
            return Component.translatable(PREFIX + "announcement.shiny_emerged", pokemonName(between(text, "A shiny ", " has emerged!")));
        }
        if (text.startsWith("A wild ") && text.endsWith(" has emerged!")) {
            return Component.translatable(PREFIX + "announcement.wild_emerged", pokemonName(between(text, "A wild ", " has emerged!")));
        }
        // Splits at the first occurrence of the separator. The text between the opening quote and
        // the separator is the requested ID, and everything after it is the registered list. Both
        // are passed as plain strings, not as species names.
        if (text.startsWith("Unknown Ultra Beast '") && text.contains("'. Registered Ultra Beasts: ")) {
            int split = text.indexOf("'. Registered Ultra Beasts: ");
            String requested = text.substring("Unknown Ultra Beast '".length(), split);
            String registered = text.substring(split + "'. Registered Ultra Beasts: ".length());
            return Component.translatable(PREFIX + "command.unknown_species", requested, registered);
        }
        return null;
    }

    /**
     * Renders a name as the species' translated name when the species lookup succeeds, and as the
     * unchanged literal otherwise.
     */
    public static MutableComponent pokemonNameOrLiteral(String name) {
        MutableComponent translated = translatedPokemonName(name);
        return translated != null ? translated : Component.literal(name);
    }

    private static Component pokemonName(String name) {
        return pokemonNameOrLiteral(name);
    }

    private static MutableComponent translatedPokemonName(String name) {
        // Lowercasing with Locale.ROOT keeps the lookup independent of the server's locale. Names
        // that are not valid resource paths, such as "Tapu Koko" with its space, return null
        // before a ResourceLocation is built.
        String speciesName = name.toLowerCase(Locale.ROOT);
        if (!ResourceLocation.isValidPath(speciesName)) {
            return null;
        }

        // Only the cobblemon namespace is searched, so species from other namespaces stay literal.
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesName));
        return species == null ? null : species.getTranslatedName();
    }

    /**
     * Strips the prefix and suffix by length alone. Every caller first checks both with startsWith
     * and endsWith.
     */
    private static String between(String text, String prefix, String suffix) {
        return text.substring(prefix.length(), text.length() - suffix.length());
    }
}
