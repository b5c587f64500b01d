// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.world.entity.villager;

import net.minecraft.world.entity.npc.VillagerProfession;

public final class CobbleDollarsProfessions {
    public static final VillagerProfession COBBLE_MERCHANT = new VillagerProfession();

    private CobbleDollarsProfessions() {}
}
