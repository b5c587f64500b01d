/*
 * XiaoYao NPC at the research institute that serves both the fire and ground gym chapters. It asks
 * the fire chapter for a dialogue first and falls back to the ground chapter. Talking is gated by
 * a display flag and by the ground chapter's pending transition, and on the server it is pulled
 * back to a fixed home when needed.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * 第 6 / 第 7 章共用的小遥 NPC。
 *
 * 第 7 章有可用对话时优先使用，否则回落到第 6 章的对话。
 */
public final class XiaoYao10Entity extends CIVNPCEntity implements XiaoYaoNpc {
    /**
     * 创建研究所的小遥实例。
     *
     * @param type 实体类型注册对象
     * @param level 所在世界
     */
    public XiaoYao10Entity(EntityType<? extends XiaoYao10Entity> type, Level level) {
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
     * 按当前章节把小遥路由到正确的对话。
     * 第 7 章返回对话时使用之，否则回落到第 6 章。
     *
     * @param player 当前交互玩家
     * @return 当前章节应使用的小遥对话树 ID
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        // Any non-null fire chapter id wins; only null falls through to the ground chapter, whose
        // result is returned as is.
        String fireChapterDialogue = CIVFireGymChapterSetup.getXiaoYao10DialogueId(player);
        return fireChapterDialogue != null
                ? fireChapterDialogue
                : CIVGroundGymChapterSetup.getXiaoYao10DialogueId(player);
    }

    /**
     * 显示标记开启、且第 6 章没有待处理的对话切换时才可对话。
     *
     * @param player 正在检查交互权限的玩家
     * @return 当前可对话时返回 {@code true}
     */
    @Override
    public boolean canDialogueWith(Player player) {
        // Client-side players skip the pending-transition check because it needs a ServerPlayer;
        // the three conditions short-circuit left to right.
        return CIVPlayerDataManager.displayXiaoYao10ResearchInstitute.get(player)
                && (!(player instanceof ServerPlayer serverPlayer)
                    || !CIVGroundGymChapterSetup.isDialogueTransitionPending(serverPlayer))
                && super.canDialogueWith(player);
    }

    /**
     * 保持小遥驻留在研究所的配置位置。
     */
    @Override
    public void tick() {
        super.tick();
        // A null home skips the reset entirely rather than reaching needsPositionReset.
        BlockPos home = WorldUtils.xiaoYao6ResearchInstitute;
        // 仅在服务端执行、且允许自动复位时，每 100 tick 检查一次并复位到固定位置。
        if (home != null && !level().isClientSide
                && shouldAutoResetPosition()
                && tickCount % 100 == 0
                && needsPositionReset(home)) {
            resetPosition(home);
        }
    }
}
