/*
 * XiaoYao NPC in the black market tied to the ice gym chapter. The chapter supplies its dialogue
 * id and may consume an interaction before the normal dialogue opens. Talking needs the black
 * market display flag, and the server periodically moves it back to a fixed position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class XiaoYao14BlackMarketEntity extends CIVNPCEntity implements XiaoYaoNpc {
    /**
     * 创建黑市里的小遥实例。
     *
     * @param type 实体类型注册对象
     * @param level 所在世界
     */
    public XiaoYao14BlackMarketEntity(EntityType<? extends XiaoYao14BlackMarketEntity> type, Level level) {
        super(type, level);
    }

    /**
     * 返回对外显示的 NPC 名称，与普通小遥一致。
     *
     * @return 小遥角色名称文本
     */
    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.xiao_yao");
    }

    /**
     * 根据冰道馆章节当前进度返回黑市小遥的对话树。
     *
     * @param player 当前交互玩家
     * @return 黑市小遥对话树 ID
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVIceGymChapterSetup.getBlackMarketXiaoDialogueId(player);
    }

    /**
     * 章节逻辑已处理本次黑市交互时，不再打开默认对话。
     */
    @Override
    public void startDialogueWith(ServerPlayer player) {
        // The chapter handler runs before the parent is reached; a true return ends the
        // interaction with no dialogue opened, while false falls through to the parent's normal
        // flow.
        if (CIVIceGymChapterSetup.handleBlackMarketActorInteraction(player)) {
            return;
        }
        super.startDialogueWith(player);
    }

    /**
     * 显示标记开启时才可对话。
     * @param player 当前玩家
     * @return 可对话时返回 {@code true}
     */
    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayBlackMarketXiaoYaoLapilazCity.get(player) && super.canDialogueWith(player);
    }

    /**
     * 保持黑市小遥驻留在配置位置。
     */
    @Override
    public void tick() {
        super.tick();
        // 仅在服务端执行、且允许自动复位时，每 100 tick 检查一次并复位到固定位置。
        if (!level().isClientSide && shouldAutoResetPosition()
                && tickCount % 100 == 0
                && needsPositionReset(WorldUtils.blackMarketXiaoYaoLapilazCity)) {
            // The position field is read twice on the same tick, once for the check and once for
            // the reset.
            resetPosition(WorldUtils.blackMarketXiaoYaoLapilazCity);
        }
    }
}
