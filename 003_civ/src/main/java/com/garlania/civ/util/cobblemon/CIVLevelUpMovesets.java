/*
 * Picks up to four moves for a Pokemon from the level-up moves its form knows at its current
 * level, and replaces its moveset with them. apply ranks the candidates with score, then seeds the
 * list with one attack per own type through addBestStab and with one strong status move. It then
 * adds moves by selectionScore, which favours attack types not yet covered, and finally fills any
 * gap in ranked order. The two tables below feed score only.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CIVLevelUpMovesets {
    /**
     * Score given to a status move by name; names not listed here score -1000 in score, so they
     * sort last. A value of 60 or more lets a move take the single support slot, and 80 or more
     * lets it compete in the main fill loop. Lower entries such as 45 only get in through the
     * final fill.
     */
    private static final Map<String, Integer> SUPPORT_PRIORITY = Map.ofEntries(
            Map.entry("quiverdance", 100),
            Map.entry("shellsmash", 100),
            Map.entry("dragondance", 98),
            Map.entry("swordsdance", 96),
            Map.entry("nastyplot", 96),
            Map.entry("calmmind", 94),
            Map.entry("bellydrum", 92),
            Map.entry("cottonguard", 92),
            Map.entry("recover", 92),
            Map.entry("roost", 92),
            Map.entry("strengthsap", 92),
            Map.entry("synthesis", 92),
            Map.entry("moonlight", 92),
            Map.entry("morningsun", 92),
            Map.entry("shoreup", 92),
            Map.entry("softboiled", 92),
            Map.entry("slackoff", 92),
            Map.entry("milkdrink", 92),
            Map.entry("wish", 90),
            Map.entry("spore", 90),
            Map.entry("willowisp", 88),
            Map.entry("thunderwave", 88),
            Map.entry("glare", 88),
            Map.entry("toxic", 86),
            Map.entry("leechseed", 84),
            Map.entry("tailwind", 82),
            Map.entry("stickyweb", 82),
            Map.entry("auroraveil", 82),
            Map.entry("stealthrock", 80),
            Map.entry("toxicspikes", 80),
            Map.entry("spikes", 80),
            Map.entry("taunt", 80),
            Map.entry("encore", 80),
            Map.entry("destinybond", 78),
            Map.entry("counter", 78),
            Map.entry("mirrorcoat", 78),
            Map.entry("protect", 74),
            Map.entry("reflect", 72),
            Map.entry("lightscreen", 72),
            Map.entry("hypnosis", 70),
            Map.entry("confuseray", 68),
            Map.entry("screech", 66),
            Map.entry("agility", 64),
            Map.entry("growth", 62),
            Map.entry("harden", 45),
            Map.entry("sandattack", 42),
            Map.entry("leer", 38),
            Map.entry("growl", 36)
    );

    /**
     * Attacks in this set lose 90 points in score, so they are picked only when better options run
     * out.
     */
    private static final Set<String> LOW_VALUE_ATTACKS = Set.of(
            "explosion", "selfdestruct", "mistyexplosion", "memento", "finalgambit",
            "hyperbeam", "gigaimpact", "frenzyplant", "blastburn", "hydrocannon",
            "steelbeam"
    );

    private CIVLevelUpMovesets() {
    }

    public static void apply(Pokemon pokemon, String context) {
        apply(pokemon, context, Integer.MAX_VALUE);
    }

    /**
     * maxMovePower caps attack power; status moves with power 0 pass the cap unless it is
     * negative. context only labels the log lines.
     */
    public static void apply(Pokemon pokemon, String context, int maxMovePower) {
        Set<MoveTemplate> legalMoves = pokemon.getForm().getMoves().getLevelUpMovesUpTo(pokemon.getLevel());
        // With no legal moves the old moveset is still cleared, so the Pokemon ends up with none;
        // the same happens if the power cap filters out every move.
        if (legalMoves.isEmpty()) {
            pokemon.getMoveSet().clear();
            CIVCoreMod.LOGGER.warn("[LevelUpMoveset] {} has no level-up moves at Lv.{}; leaving the moveset empty", context, pokemon.getLevel());
            return;
        }

        // Highest score first, with ties broken by name. Every later step walks this list, so this
        // order decides which of two equal moves wins.
        List<MoveTemplate> candidates = legalMoves.stream()
                .filter(move -> move.getPower() <= maxMovePower)
                .sorted(Comparator.comparingDouble((MoveTemplate move) -> score(pokemon, move)).reversed()
                        .thenComparing(MoveTemplate::getName))
                .toList();
        // selectedNames stops a move being picked twice. The stream filters that call add on it
        // both test and reserve a name in one step, and they sit last in their chains so that only
        // a move that passed every other filter is reserved.
        List<MoveTemplate> selected = new ArrayList<>(4);
        Set<String> selectedNames = new HashSet<>();
        Set<ElementalType> selectedAttackTypes = new HashSet<>();

        addBestStab(candidates, selected, selectedNames, pokemon.getForm().getPrimaryType());
        if (pokemon.getForm().getSecondaryType() != null) {
            addBestStab(candidates, selected, selectedNames, pokemon.getForm().getSecondaryType());
        }
        // Only the STAB attacks are in selected at this point, so this marks the user's own types
        // as covered when it has attacks of them.
        selected.stream().map(MoveTemplate::getElementalType).forEach(selectedAttackTypes::add);

        // Takes the best-ranked status move with a table value of 60 or more, at most one.
        candidates.stream()
                .filter(move -> move.getPower() <= 0)
                .filter(move -> SUPPORT_PRIORITY.getOrDefault(move.getName(), 0) >= 60)
                .filter(move -> selectedNames.add(move.getName()))
                .findFirst()
                .ifPresent(selected::add);

        // Each pass adds one move or stops, so the loop ends after at most four adds. Status moves
        // enter only with a table value of 80 or more, and their types are not counted as covered.
        while (selected.size() < 4) {
            MoveTemplate best = candidates.stream()
                    .filter(move -> !selectedNames.contains(move.getName()))
                    .filter(move -> move.getPower() > 0 || SUPPORT_PRIORITY.getOrDefault(move.getName(), 0) >= 80)
                    .max(Comparator.comparingDouble(move -> selectionScore(pokemon, move, selectedAttackTypes)))
                    .orElse(null);
            if (best == null) {
                break;
            }
            selected.add(best);
            selectedNames.add(best.getName());
            if (best.getPower() > 0) {
                selectedAttackTypes.add(best.getElementalType());
            }
        }

        // If the loop stopped early, remaining attacks fill the list in ranked order.
        for (MoveTemplate move : candidates) {
            if (selected.size() >= 4) {
                break;
            }
            if (move.getPower() > 0 && selectedNames.add(move.getName())) {
                selected.add(move);
            }
        }
        // Any leftover move, including unlisted status moves, fills whatever slots are still free.
        for (MoveTemplate move : candidates) {
            if (selected.size() >= 4) {
                break;
            }
            if (selectedNames.add(move.getName())) {
                selected.add(move);
            }
        }

        // The moveset is replaced only once all picks are known, and heal runs after the adds so
        // it applies to the new moves.
        pokemon.getMoveSet().clear();
        selected.forEach(move -> pokemon.getMoveSet().add(move.create()));
        pokemon.getMoveSet().heal();

        CIVCoreMod.LOGGER.debug("[LevelUpMoveset] {} Lv.{} -> {}", context, pokemon.getLevel(),
                selected.stream().map(MoveTemplate::getName).toList());
    }

    /**
     * Adds the highest-ranked attack of the given type that is not already chosen, and adds
     * nothing if there is none.
     */
    private static void addBestStab(List<MoveTemplate> candidates, List<MoveTemplate> selected,
                                    Set<String> selectedNames, com.cobblemon.mod.common.api.types.ElementalType type) {
        candidates.stream()
                .filter(move -> move.getPower() > 0 && type.equals(move.getElementalType()))
                .filter(move -> selectedNames.add(move.getName()))
                .findFirst()
                .ifPresent(selected::add);
    }

    /**
     * Status moves use their table value. For an attack, an accuracy of 0 or less counts as 100
     * and higher values are capped at 100; power is scaled by that accuracy and each priority step
     * adds 8. Example: power 80, accuracy 100, priority 0, matching one of the form's types, and
     * physical with attack at least special attack gives 80 + 30 + 12 = 122. The same move as a
     * special one with lower special attack gives 80 + 30 - 8 = 102.
     */
    private static double score(Pokemon pokemon, MoveTemplate move) {
        if (move.getPower() <= 0) {
            return SUPPORT_PRIORITY.getOrDefault(move.getName(), -1000);
        }

        double accuracy = move.getAccuracy() <= 0 ? 100 : Math.min(100, move.getAccuracy());
        double result = move.getPower() * accuracy / 100 + move.getPriority() * 8;
        if (move.getElementalType().equals(pokemon.getForm().getPrimaryType())
                || move.getElementalType().equals(pokemon.getForm().getSecondaryType())) {
            result += 30;
        }

        int attack = pokemon.getStat(Stats.ATTACK);
        int specialAttack = pokemon.getStat(Stats.SPECIAL_ATTACK);
        String category = move.getDamageCategory().getName();
        if ("physical".equalsIgnoreCase(category)) {
            result += attack >= specialAttack ? 12 : -8;
        } else if ("special".equalsIgnoreCase(category)) {
            result += specialAttack >= attack ? 12 : -8;
        }

        if (LOW_VALUE_ATTACKS.contains(move.getName())) {
            result -= 90;
        }
        return result;
    }

    /**
     * Adds 30 for an attack whose type is not yet covered. So an attack scoring 90 of a new type
     * (120) beats one scoring 110 of a covered type.
     */
    private static double selectionScore(Pokemon pokemon, MoveTemplate move, Set<com.cobblemon.mod.common.api.types.ElementalType> selectedAttackTypes) {
        double result = score(pokemon, move);
        if (move.getPower() > 0 && !selectedAttackTypes.contains(move.getElementalType())) {
            result += 30;
        }
        return result;
    }
}
