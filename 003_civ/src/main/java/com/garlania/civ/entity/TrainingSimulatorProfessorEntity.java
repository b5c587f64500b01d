/*
 * Research institute professor NPC whose dialogue id comes per player from the facility adventure
 * side quest. It can be talked to only while that player's display flag is set, and it is
 * periodically reset to a fixed position on the server.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TrainingSimulatorProfessorEntity extends CIVNPCEntity {
    /**
     * 创建训练模拟器任务引导者。
     *
     * @param type 实体类型
     * @param level 所在世界
     */
    public TrainingSimulatorProfessorEntity(EntityType<? extends TrainingSimulatorProfessorEntity> type, Level level) {
        super(type, level);
    }

    /**
     * 返回显示的名字。
     *
     * @return 训练模拟器教授的显示名
     */
    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_ashdown");
    }

    /**
     * 将玩家交给当前生效的训练模拟器任务对话。
     *
     * @param player 开始交互的服务端玩家
     * @return 当前应使用的对话 ID
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVFacilityAdventureQuestSetup.getTrainingProfessorDialogueId(player);
    }

    /**
     * 仅在玩家的显示标记开启时开放。
     *
     * @param player 正在检查交互权限的玩家
     * @return 显示标记开启且父类允许交互时返回 {@code true}
     */
    @Override
    public boolean canDialogueWith(Player player) {
        // The flag is read first, so the parent check is skipped entirely for players without it.
        return CIVPlayerDataManager.displayTrainingSimulatorProfessorResearchInstitute.get(player)
                && super.canDialogueWith(player);
    }

    /**
     * 按受控保活检查维持固定锚点。
     */
    @Override
    public void tick() {
        super.tick();
        // The position check runs only on server ticks divisible by 100 with auto reset allowed,
        // and resetPosition then moves the NPC to this home.
        BlockPos home = WorldUtils.trainingSimulatorProfessorResearchInstitute;
        // 仅在服务端执行、且允许自动复位时，每 100 tick 检查一次并复位到固定位置。
        if (!level().isClientSide
                && shouldAutoResetPosition()
                && tickCount % 100 == 0
                && needsPositionReset(home)) {
            resetPosition(home);
        }
    }
}
