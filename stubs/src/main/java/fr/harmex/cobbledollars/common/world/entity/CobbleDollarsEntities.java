// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

public final class CobbleDollarsEntities {
    public static final EntityType<Mob> COBBLE_MERCHANT =
            EntityType.Builder.<Mob>of(null, MobCategory.MISC).build("cobble_merchant");

    private CobbleDollarsEntities() {}
}
