// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob implements VillagerDataHolder, Npc {
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);
    private final MerchantOffers offers = new MerchantOffers();

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    @Override public VillagerData getVillagerData() { return villagerData; }
    @Override public void setVillagerData(VillagerData data) { villagerData = data; }

    public MerchantOffers getOffers() { return offers; }
    /**
     * Always false in this stub; in Minecraft, true while a player trades with the villager.
     */
    public boolean isTrading() { return false; }
}
