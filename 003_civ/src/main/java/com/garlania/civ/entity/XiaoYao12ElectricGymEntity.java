/*
 * XiaoYao guide NPC in the gym area whose dialogue tree follows the electric gym chapter's
 * progress. It only talks to players whose guide display flag is set, and the server periodically
 * moves it back to a fixed position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class XiaoYao12ElectricGymEntity extends CIVNPCEntity implements XiaoYaoNpc {
    /**
     * 创建第 9 章电道馆的引导小遥实例。
     *
     * @param type 实体类型注册对象
     * @param level 所在世界
     */
    public XiaoYao12ElectricGymEntity(EntityType<? extends XiaoYao12ElectricGymEntity> type, Level level) {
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
     * 按电道馆章节当前进度返回引导小遥的对话树。
     *
     * @param player 当前交互玩家
     * @return 电道馆章节对应的小遥对话 ID
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        // Delegates entirely to the chapter setup, so this entity holds no chapter state of its
        // own.
        return CIVElectricGymChapterSetup.getGuideXiaoDialogueId(player);
    }

    /**
     * 显示标记开启时才可对话。
     * @param player 当前玩家
     * @return 可对话时返回 {@code true}
     */
    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag is checked before the parent's conditions, which are skipped when it is
        // off.
        return CIVPlayerDataManager.displayXiaoYao12ElectricGymGuideGyms.get(player)
                && super.canDialogueWith(player);
    }

    /**
     * 保持引导小遥驻留在道馆区的配置位置。
     */
    @Override
    public void tick() {
        super.tick();
        // Read on every tick, so a change to this field takes effect at the next check; checks
        // fall on tickCount 0, 100, 200 and so on.
        BlockPos home =  WorldUtils.xiaoYao12ElectricGymGuideGyms;
        // 仅在服务端执行、且允许自动复位时，每 100 tick 检查一次并复位到固定位置。
        if (!level().isClientSide && shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(home)) {
            resetPosition(home);
        }
    }
}
