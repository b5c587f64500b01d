/*
 * Shop NPC that sells through CobbleDollars by implementing its shop-holder contract on top of the
 * shared NPC base. It starts with the inline shop built by
 * CIVMerchantShops.trainerHomeWaystoneShop and a bank reference picked per side. It keeps a live
 * set of trading players, reports its entity UUID as the merchant id, and on the server is
 * periodically snapped back to a fixed position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.entity.merchant.CIVMerchantShops;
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

public final class TrainerHomeReceptionistEntity extends CIVNPCEntity implements CobbleDollarsShopHolder {
    /**
     * Live set handed out by getTradingPlayers; LinkedHashSet drops duplicate players and keeps
     * them in the order they were added.
     */
    private final Set<Player> tradingPlayers = new LinkedHashSet<>();
    /**
     * Default shop until setShopRef replaces it.
     */
    private ShopRef shopRef = new ShopRef.Inline(CIVMerchantShops.trainerHomeWaystoneShop());
    private BankRef bankRef;

    /**
     * 训练家屋接待员（传送石商店）。
     *
     * @param type 实体类型
     * @param level 所在世界
     */
    public TrainerHomeReceptionistEntity(EntityType<? extends TrainerHomeReceptionistEntity> type, Level level) {
        super(type, level);
        // Client instances read the bank reference from the client shop config and server
        // instances from the CobbleDollars bank config; the cast through Object lets the bank
        // object be assigned to BankRef, and it is still checked at run time.
        bankRef = level.isClientSide
                ? ClientShopConfig.INSTANCE.getBankRef()
                : (BankRef) (Object) CobbleDollars.INSTANCE.getBankConfig().getBank();
    }

    /**
     * 用于通用 NPC 标识的显示名称。
     *
     * @return 实体类型的本地化名称
     */
    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.trainer_home_receptionist");
    }

    /**
     * 返回训练家屋接待员的固定对话。
     *
     * @param player 当前交互玩家
     * @return 接待员对话的资源位置
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        return "incandescentveritycore:trainer_home_inn_receptionist";
    }

    /**
     * 按受控保活检查维持固定锚点。
     */
    @Override
    public void tick() {
        super.tick();
        // The && chain short-circuits left to right, so needsPositionReset is evaluated only on
        // the server, only when auto reset is allowed, and only on ticks 0, 100, 200 and so on;
        // tickCount 150 skips it.
        BlockPos home = WorldUtils.trainerHomeReceptionistLapilazCity;
        // 仅在服务端执行、且允许自动复位时，每 100 tick 检查一次并复位到固定位置。
        if (!level().isClientSide
                && shouldAutoResetPosition()
                && tickCount % 100 == 0
                && needsPositionReset(home)) {
            resetPosition(home);
        }
    }

    /**
     * 返回当前使用的商店引用。
     *
     * @return 商店引用
     */
    public ShopRef getShopRef() {
        return shopRef;
    }

    /**
     * 设置商店引用。
     *
     * @param ref 要使用的商店引用
     */
    public void setShopRef(ShopRef ref) {
        shopRef = ref;
    }

    /**
     * 返回用于货币处理的银行引用。
     *
     * @return 银行引用
     */
    public BankRef getBankRef() {
        return bankRef;
    }

    /**
     * 设置用于货币处理的银行引用。
     *
     * @param ref 要使用的银行引用
     */
    public void setBankRef(BankRef ref) {
        bankRef = ref;
    }

    /**
     * 返回商人 UUID，即实体 UUID。
     *
     * @return 商人 UUID
     */
    public UUID getMerchantUUID() {
        return getUUID();
    }

    /**
     * 忽略请求的商人 UUID，因为此商人直接使用实体 UUID。
     *
     * @param uuid 请求的商人 UUID
     */
    public void setMerchantUUID(UUID uuid) {
    }

    /**
     * 返回当前与此商人交易的可变玩家集合。
     *
     * @return 交易玩家集合
     */
    @Override
    public Set<Player> getTradingPlayers() {
        return tradingPlayers;
    }

    /**
     * 替换当前交易会话玩家集合的内容。
     *
     * @param players 新的交易玩家集合
     */
    public void setTradingPlayers(Set<Player> players) {
        // Contents are copied into the existing set instead of replacing the field, so references
        // previously returned by getTradingPlayers see the new players.
        tradingPlayers.clear();
        tradingPlayers.addAll(players);
    }
}
