/*
 * Trainer association receptionist whose dialogue id and dialogue start are both handed to the
 * side quest setup, with an interaction lock that can refuse server players.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.util.NpcInteractionLockManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * 训练家协会的接待员。
 */
public final class WyrmsRestReceptionistEntity extends CIVNPCEntity {
    /**
     * 创建接待员实体。
     *
     * @param type 实体类型
     * @param level 所在世界
     */
    public WyrmsRestReceptionistEntity(EntityType<? extends WyrmsRestReceptionistEntity> type, Level level) {
        super(type, level);
    }

    /**
     * 返回显示的名字。
     *
     * @return 训练家协会接待员的显示名
     */
    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.trainer_association_receptionist");
    }

    /**
     * 由支线任务决定当前的接待员对话。
     *
     * @param player 开始交互的玩家
     * @return 接待员对话 ID
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVTrainerAssociationSideQuestSetup.getReceptionistDialogueId(player);
    }

    /**
     * 接待员被交互锁锁定时阻止对话。
     *
     * @param player 正在检查交互权限的玩家
     * @return 当交互锁仍然活跃时返回 {@code false}
     */
    @Override
    public boolean canDialogueWith(Player player) {
        // Non-server players always pass, so client-side checks never block; on the server, the
        // lock manager decides per player and entity. The parent's canDialogueWith is not
        // consulted.
        return !(player instanceof ServerPlayer serverPlayer)
                || !NpcInteractionLockManager.isInteractionBlocked(serverPlayer, this);
    }

    /**
     * 把玩家交给支线任务的接待员对话流程。
     *
     * @param player 接收对话的服务端玩家
     */
    @Override
    public void startDialogueWith(ServerPlayer player) {
        if (!canDialogueWith(player)) {
            return;
        }
        // The side quest setup receives this entity and starts the receptionist dialogue itself;
        // getDialogueId is not called on this path.
        CIVTrainerAssociationSideQuestSetup.startReceptionistDialogue(player, this);
    }
}
