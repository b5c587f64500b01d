package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * No tick override here, so this class adds no position reset of its own.
 */
public final class XiaoYao11DarkGymEntity extends CIVNPCEntity implements XiaoYaoNpc {
    /**
     * 创建下界恶道馆的小遥实例。
     *
     * @param type 实体类型注册对象
     * @param level 所在世界
     */
    public XiaoYao11DarkGymEntity(EntityType<? extends XiaoYao11DarkGymEntity> type, Level level) {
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
     * 返回恶道馆章节当前的下界小遥对话树。
     *
     * @param player 当前交互玩家
     * @return 恶道馆章节对应的小遥对话 ID
     */
    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVDarkGymChapterSetup.getNetherXiaoDialogueId(player);
    }

    /**
     * 显示标记开启时才可对话。
     * @param player 当前玩家
     * @return 可对话时返回 {@code true}
     */
    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag is checked first. When it is off, the parent check is skipped.
        return CIVPlayerDataManager.displayXiaoYao11DarkGymNether.get(player) && super.canDialogueWith(player);
    }

    /**
     * 交互距离
     * @return 最大对话距离
     */
    @Override
    public double getMaxDialogueDistance() {
        // Dialogue is allowed from up to 50 units away.
        return 50;
    }
}
