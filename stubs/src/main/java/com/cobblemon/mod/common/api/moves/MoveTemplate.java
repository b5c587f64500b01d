// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.types.ElementalType;

/** A move as data defines it. */
public class MoveTemplate {
    private final String name;
    private final ElementalType elementalType;
    private final DamageCategory damageCategory;
    private final double power;
    private final double accuracy;
    private final int priority;

    public MoveTemplate(String name, ElementalType elementalType, DamageCategory damageCategory, double power, double accuracy, int priority) {
        this.name = name;
        this.elementalType = elementalType;
        this.damageCategory = damageCategory;
        this.power = power;
        this.accuracy = accuracy;
        this.priority = priority;
    }

    public String getName() { return name; }
    public ElementalType getElementalType() { return elementalType; }
    public DamageCategory getDamageCategory() { return damageCategory; }
    public double getPower() { return power; }
    public double getAccuracy() { return accuracy; }
    public int getPriority() { return priority; }

    /** A fresh move of this kind for a Pokémon's moveset. */
    public Move create() { return new Move(this); }
}
