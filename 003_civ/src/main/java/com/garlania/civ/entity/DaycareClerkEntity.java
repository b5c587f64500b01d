/*
 * Provides a daycare NPC that also acts as a CobbleDollars shop holder, starting with an inline
 * shop from CIVMerchantShops.createDaycareSizeShop and a bank reference chosen by side. Dialogue
 * comes from the wild-egg side quest first, then the pasture side quest, then a general fallback,
 * and each dialogue start grants the pokemon_sizes guide entry. On the server it periodically
 * returns itself to a fixed Lapilaz City home.
 */
package com.garlania.civ.entity;

import com.garlania.civ.entity.merchant.CIVMerchantShops;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.sidequest.CIVPastureSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVWildEggSideQuestSetup;
import com.garlania.civ.util.WorldUtils;

import fr.harmex.cobbledollars.common.CobbleDollars;
import fr.harmex.cobbledollars.common.client.config.ClientShopConfig;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class DaycareClerkEntity extends CIVNPCEntity implements CobbleDollarsShopHolder {
    /**
     * Players currently trading; the LinkedHashSet keeps insertion order and drops duplicates, and
     * setTradingPlayers refills this same instance instead of replacing it.
     */
    private final Set<Player> tradingPlayers = new LinkedHashSet<>();
    private ShopRef shopRef = new ShopRef.Inline(CIVMerchantShops.createDaycareSizeShop());
    private BankRef bankRef;

    public DaycareClerkEntity(EntityType<? extends DaycareClerkEntity> type, Level level) {
        super(type, level);
        // The client reads the bank from ClientShopConfig while the server takes it from the
        // CobbleDollars bank config; the cast through Object lets the server value be stored as a
        // BankRef.
        this.bankRef = level.isClientSide
                ? ClientShopConfig.INSTANCE.getBankRef()
                : (BankRef) (Object) CobbleDollars.INSTANCE.getBankConfig().getBank();
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.daycare_clerk");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // Checked in priority order: a wild-egg quest dialogue beats a pasture one, and the
        // general dialogue is returned only when both lookups give null.
        String wildEggDialogue = CIVWildEggSideQuestSetup.getQuestDialogueId(player);
        if (wildEggDialogue != null) {
            return wildEggDialogue;
        }
        String pastureDialogue = CIVPastureSideQuestSetup.getClerkDialogueId(player);
        if (pastureDialogue != null) {
            return pastureDialogue;
        }
        return CIVWildEggSideQuestSetup.GENERAL_DIALOGUE;
    }

    @Override
    public void startDialogueWith(ServerPlayer player) {
        super.startDialogueWith(player);
        // Runs after super.startDialogueWith on each dialogue start with this clerk.
        CIVGuideUnlocks.grant(player, "pokemon_sizes");
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos home = WorldUtils.daycareClerkLapilazCity;
        // The reset runs only on the server, with auto-reset enabled, on ticks where tickCount is
        // a multiple of 100; short-circuiting makes needsPositionReset the last check evaluated.
        if (!level().isClientSide
                && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(home)) {
            this.resetPosition(home);
        }
    }

    public ShopRef getShopRef() {
        return shopRef;
    }

    public void setShopRef(ShopRef shopRef) {
        this.shopRef = shopRef;
    }

    public BankRef getBankRef() {
        return bankRef;
    }

    public void setBankRef(BankRef bankRef) {
        this.bankRef = bankRef;
    }

    /**
     * The merchant UUID is the entity's own UUID, so setMerchantUUID discards its argument.
     */
    public UUID getMerchantUUID() {
        return this.getUUID();
    }

    public void setMerchantUUID(UUID ignored) {
    }

    @Override
    public Set<Player> getTradingPlayers() {
        return tradingPlayers;
    }

    public void setTradingPlayers(Set<Player> players) {
        this.tradingPlayers.clear();
        this.tradingPlayers.addAll(players);
    }
}
