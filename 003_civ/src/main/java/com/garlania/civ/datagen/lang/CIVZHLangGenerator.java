/*
 * Builds the Simplified Chinese (zh_cn) translation table for the mod by pairing translation keys
 * with display text through add(key, text). The constructor hands the locale code to
 * CIVLangProvider, and addTranslations is the override that fills the table. It adds literal
 * pairs, expands repeated key shapes through four private helpers, and passes this::add to guide,
 * quest, dialogue and entity classes so they write their own Chinese entries into the same table.
 * Placeholders such as %s and %1$s are format arguments that callers fill in when the text is
 * shown.
 */
package com.garlania.civ.datagen.lang;

import com.garlania.civ.entity.AbstractLostCastleShadowEntity;
import com.garlania.civ.guide.CIVBasicControlGuides;
import com.garlania.civ.guide.CIVGuideCatalog;
import com.garlania.civ.guide.CIVMegaShowdownGuides;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.decorative.CIVVillagerDialogueSetup;
import com.garlania.civ.quest.dialogue.CIVLongDialogueSplits;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.worldgen.CIVBiomes;

import net.minecraft.data.PackOutput;

/**
 * Locale-specific subclass of CIVLangProvider that holds no state of its own; all output goes
 * through the inherited add and addBiome methods.
 */
public class CIVZHLangGenerator extends CIVLangProvider {
    /**
     * The "zh_cn" string is Minecraft's locale id for Simplified Chinese, so every entry this
     * class adds belongs to that locale's table.
     */
    public CIVZHLangGenerator(PackOutput output) {
        super(output, "zh_cn");
    }

    /**
     * Fills the table in one pass, grouped by feature: tools, debug commands, titles and
     * waystones, difficulty dialogue, quests, entities, merchants, waypoints, items and smartphone
     * actions. Repeated key shapes are built by the private helpers below, and whole feature areas
     * are handed to other classes through the this::add callback. Every key is a fixed string or a
     * fixed prefix plus an id, so renaming a key here without changing the code that looks it up
     * leaves that lookup without Chinese text.
     */
    @Override
    protected void addTranslations() {
        // The three coordinate rods (sitting, standing, wandering) share one naming pattern: an
        // item key plus a ".description" key. Only the pose word differs between them.
        add("item.incandescentveritycore.npc_sitting_coordinate_rod", "坐姿NPC坐标记录棒");
        add("item.incandescentveritycore.npc_sitting_coordinate_rod.description", "右键方块记录坐姿NPC坐标；潜行右键可删除该坐标。坐标会写入游戏根目录的NPC坐标记录点.txt。");
        add("item.incandescentveritycore.npc_standing_coordinate_rod", "站姿NPC坐标记录棒");
        add("item.incandescentveritycore.npc_standing_coordinate_rod.description", "右键方块记录站姿NPC坐标；潜行右键可删除该坐标。坐标会写入游戏根目录的NPC坐标记录点.txt。");
        add("item.incandescentveritycore.npc_wandering_coordinate_rod", "游荡NPC坐标记录棒");
        add("item.incandescentveritycore.npc_wandering_coordinate_rod.description", "右键方块记录游荡NPC坐标；潜行右键可删除该坐标。坐标会写入游戏根目录的NPC坐标记录点.txt。");
        // Each of these messages takes two arguments that are printed back to back with no
        // separator, for example a pose label followed by a coordinate.
        add("message.incandescentveritycore.npc_pose_coordinate.marked", "已标记%s%s");
        add("message.incandescentveritycore.npc_pose_coordinate.removed", "已删除%s%s");
        add("message.incandescentveritycore.npc_pose_coordinate.not_found", "未找到%s%s");
        add("message.incandescentveritycore.npc_pose_coordinate.failed", "NPC坐标记录文件写入失败。");

        // Two arguments in order: the first is placed before the evolution notice and the second
        // inside the 【】 brackets as the key to press.
        add("message.incandescentveritycore.pokemon_evolution_available", "%s可以进化了，按【%s】打开宝可梦面板查看。");
        add("item.incandescentveritycore.rock_gym_divine_pickaxe", "我的神镐");

        // Debug command feedback. The level cap banner message takes the old and new cap, so
        // arguments 20 and 25 read "Lv.20 提升至 Lv.25".
        add("command.incandescentveritycore.debug.level_cap_banner.player_only", "该命令只能由玩家执行。");
        add("command.incandescentveritycore.debug.level_cap_banner.success", "已播放等级上限由 Lv.%s 提升至 Lv.%s 的横幅测试。");
        add("command.incandescentveritycore.debug.refresh_npc.success", "已将维度 %s 的剧情 NPC 标记为未生成；请重新加载该维度以生成新的一批 NPC。");
        // These keys use the config.jade namespace rather than this mod's, so they supply names
        // for entries in that plugin's configuration screen.
        add("config.jade.plugin_cobblesafari.incubator", "蛋孵化器");
        add("config.jade.plugin_cobblesafari.base_pc", "基地电脑");
        add("config.jade.plugin_cobblesafari.dungeon_portal", "胡帕光环");
        add("config.jade.plugin_cobblesafari.pokemon_statue", "宝可梦雕像");

        add("title.incandescentveritycore.start_game", "开始游戏");
        add("title.incandescentveritycore.multiplayer", "多人游戏");
        add("title.incandescentveritycore.settings", "设置");
        add("title.incandescentveritycore.discord", "Discord");
        // The value contains a Java newline escape, so the tooltip text holds a line break between
        // the service name and the group line that follows it.
        add("title.incandescentveritycore.discord.tooltip", "Discord\nQ群：123456789");
        add("gui.incandescentveritycore.bank_prices.button", "价目表");
        add("gui.incandescentveritycore.bank_prices.title", "银行收购价目表");
        add("gui.incandescentveritycore.bank_prices.back", "返回银行");
        // Both hall of fame lines take one argument, the clear record shown after the colon.
        add("gui.incandescentveritycore.hall_of_fame.first_clear", "初次通关：%s");
        add("gui.incandescentveritycore.hall_of_fame.latest_clear", "最新通关：%s");
        add("gui.incandescentveritycore.blackjack.all_in", "ALL IN");
        // The same research institute name appears under several key families (gui waystones,
        // waystones, travelerstitles, waystones.groups.dimension). Each family is a separate key,
        // so changing the name means editing every one of them.
        add("gui.incandescentveritycore.waystones.research_institute", "大莠博士的研究所");
        add("gui.incandescentveritycore.waystones.lapilaz_city", "琉璃市");
        add("gui.incandescentveritycore.waystones.gyms", "试炼殿堂");
        // Lapilaz locations and the eight gym waystones. Each gym key is "gym." plus the type id,
        // from rock through electric.
        add("waystones.incandescentveritycore.lapilaz.battle_tower", "对战高塔");
        add("waystones.incandescentveritycore.lapilaz.pokemon_center", "精灵中心");
        add("waystones.incandescentveritycore.lapilaz.mystery_shop", "神秘商店");
        add("waystones.incandescentveritycore.lapilaz.cherry_tree", "樱花树");
        add("waystones.incandescentveritycore.lapilaz.berry_house", "丰彩树果屋");
        add("waystones.incandescentveritycore.research_institute", "大莠博士的研究所");
        add("waystones.incandescentveritycore.gym.rock", "岩石系道馆");
        add("waystones.incandescentveritycore.gym.grass", "草系道馆");
        add("waystones.incandescentveritycore.gym.ghost", "幽灵系道馆");
        add("waystones.incandescentveritycore.gym.ice", "冰系道馆");
        add("waystones.incandescentveritycore.gym.ground", "地面系道馆");
        add("waystones.incandescentveritycore.gym.fire", "火系道馆");
        add("waystones.incandescentveritycore.gym.dark", "恶系道馆");
        add("waystones.incandescentveritycore.gym.electric", "电系道馆");

        // Display names for the five difficulty ids. The dialogue entries below insert one of
        // these names through %s, for example "难度已切换！当前难度为%s。" becomes "难度已切换！当前难度为困难。".
        add("difficulty.incandescentveritycore.easy", "简单");
        add("difficulty.incandescentveritycore.normal", "普通");
        add("difficulty.incandescentveritycore.hard", "困难");
        add("difficulty.incandescentveritycore.baby", "宝宝");
        add("difficulty.incandescentveritycore.all_hard", "全程困难");
        add("dialogue.incandescentveritycore.difficulty.choice.open", "切换难度");
        // Difficulty dialogue: current setting, first-time prompt, info pages, switch prompt and
        // confirmations. The info_1 to info_4 keys are numbered pages, so adding a page means
        // adding info_5 under the same prefix.
        add("dialogue.incandescentveritycore.difficulty.current", "训练师，当前您选择的挑战难度为%s，要切换吗？");
        add("dialogue.incandescentveritycore.difficulty.initial_prompt", "请选择你想要的难度分级：");
        add("dialogue.incandescentveritycore.difficulty.choice.info", "了解难度机制");
        add("dialogue.incandescentveritycore.difficulty.choice.baby_no_level_lock", "（无等级锁）");
        add("dialogue.incandescentveritycore.difficulty.info_1", "训练师随时可以在任意指引者处修改挑战难度。");
        add("dialogue.incandescentveritycore.difficulty.info_2", "简单难度下，训练师的等级锁会更加宽松，且其他训练师不会使用恢复道具。");
        add("dialogue.incandescentveritycore.difficulty.info_3", "困难难度下，其他训练师的宝可梦属性将会得到加强，决策也会更丰富。而且在正式场地时所有训练师都禁止使用恢复道具。");
        add("dialogue.incandescentveritycore.difficulty.info_4", "宝宝难度下将没有等级锁的限制，但只要选择过宝宝难度，冠军战胜利后将不会记录到服务器名人堂。");
        add("message.incandescentveritycore.hall_of_fame.baby_blocked", "本次通关不会记录到服务器名人堂。");
        add("dialogue.incandescentveritycore.difficulty.switch_prompt", "训练师，要切换全局的挑战难度吗？");
        add("dialogue.incandescentveritycore.difficulty.changed", "难度已切换！当前难度为%s。");
        add("dialogue.incandescentveritycore.difficulty.choice.return", "返回");
        add("dialogue.incandescentveritycore.difficulty.choice.continue", "继续");
        // The hard confirmation takes one argument in front of "以上", and the recommended rank text
        // is kept under its own key just below.
        add("dialogue.incandescentveritycore.difficulty.hard_confirmation", "困难模式建议%s以上的玩家选择，确定要切换吗？");
        add("dialogue.incandescentveritycore.difficulty.hard_final_confirmation", "制作组确认困难难度可以正常通关，并且困难难度不存在非法宝可梦。请选择适合您的难度，并保证不会由于您的个人实力不足而对本整合包的难度设定进行抹黑。");
        add("dialogue.incandescentveritycore.difficulty.hard_recommended_rank", "宝可梦正作段位【大师球级】");
        add("dialogue.incandescentveritycore.difficulty.choice.confirm", "确定");
        add("dialogue.incandescentveritycore.difficulty.choice.reconsider", "再想想");
        add("dialogue.incandescentveritycore.difficulty.baby_confirmation", "一旦选择过宝宝难度，本次通关将不会记录到服务器名人堂，确定吗？");
        // Blocking messages shown when a healing item or a bed is used where the current rules
        // forbid it.
        add("message.incandescentveritycore.difficulty.healing_forbidden", "当前难度不允许在正式比赛场地中使用恢复道具！");
        add("message.incandescentveritycore.bed_sleep_forbidden", "该维度禁止入睡！");
        add("msg.incandescentveritycore.training_simulator.locked", "训练模拟器尚未完成调试，请先完成大莠博士的测试委托。");
        // Daycare size shop dialogue. The explanation text states a price of 1000 per essence, so
        // it has to be edited by hand if that price changes elsewhere.
        add("dialogue.incandescentveritycore.daycare_size_shop.choice.browse", "我想看看调整体型的用品。");
        add("dialogue.incandescentveritycore.daycare_size_shop.explanation", "当然可以。宝可梦天生会有不同的体型，我们准备了几种体型精华。前三种会直接调整为最小、普通或最大体型，另外两种可以一点点缩小或长大。每份都是1000元。使用时先放出自己的宝可梦，再手持精华与它互动。");
        add("dialogue.incandescentveritycore.daycare_size_shop.choice.buy", "购买体型精华");
        add("dialogue.incandescentveritycore.daycare_size_shop.choice.back", "我还有别的问题。");
        add("title.incandescentveritycore.language", "语言");
        add("title.incandescentveritycore.mod_management", "模组管理");
        add("title.incandescentveritycore.exit_game", "退出游戏");
        // Credit labels for the pause screen. Each ends with a full-width colon, and the credited
        // names are presumably appended by the screen.
        add("gui.incandescentveritycore.pause.credits.riding_fix", "协助拍摄：");
        add("gui.incandescentveritycore.pause.credits.datapack_authorization", "部分数据包授权：");
        add("gui.incandescentveritycore.pause.credits.resource_pack_authorization", "部分资源包授权：");
        add("gui.incandescentveritycore.pause.credits.npc_guest", "NPC客串：");
        add("gui.incandescentveritycore.pause.credits.music_pack", "授权制作音乐包：");
        add("gui.incandescentveritycore.union_room.connecting", "正在连接联合房间……");
        // Dimension titles for the travelerstitles mod and waystone dimension groups. Their ids
        // match the dimension names used in the waystone keys above.
        add("travelerstitles.incandescentveritycore.research_institute", "大莠博士的研究所");
        add("travelerstitles.incandescentveritycore.lapilaz_city_dim", "琉璃市");
        add("travelerstitles.incandescentveritycore.gyms_dim", "试炼殿堂");
        // A single space, not an empty string, gives this title and the void biome a value that
        // renders as blank text.
        add("travelerstitles.incandescentveritycore.jirachi_dream", " ");
        add("waystones.groups.dimension.incandescentveritycore.research_institute", "大莠博士的研究所");
        add("waystones.groups.dimension.incandescentveritycore.lapilaz_city_dim", "琉璃市");
        add("waystones.groups.dimension.incandescentveritycore.gyms_dim", "试炼殿堂");
        addBiome(CIVBiomes.VOID, " ");
        // Quest group names for the three quest lines.
        add("incandescentveritycore.quest_group.champion_road", "冠军之路");
        add("incandescentveritycore.quest_group.adventure_quests", "冒险任务");
        add("incandescentveritycore.quest_group.growth_quests", "成长任务");
        // Legendary collection quest text. The phase key takes a region name, and the phase
        // description takes a region name and a species count, so "丰缘" and 10 give "收集丰缘的全部 10
        // 种神兽。".
        add("quest.incandescentveritycore.growth.legendary.title", "神兽收集之路");
        add("quest.incandescentveritycore.growth.legendary.description", "按地区收集图鉴中已捕捉的全部神兽，每个地区完成后获得一枚织梦棱镜球和 100000 元。");
        add("quest.incandescentveritycore.growth.legendary.bootstrap", "开启地区神兽收集");
        add("quest.incandescentveritycore.growth.legendary.phase", "%s神兽收集");
        add("quest.incandescentveritycore.growth.legendary.phase_description", "收集%s的全部 %s 种神兽。");
        add("quest.incandescentveritycore.growth.legendary.objective", "收集%s全部神兽");
        // Adds the nine region names that fill the region argument of the legendary phase strings
        // above.
        addLegendaryRegions(true);
        // Each of these classes receives this::add as its writer, so their Chinese keys end up in
        // the same zh_cn table as the literal entries. The method names marked Chinese take only
        // the callback.
        CIVGuideCatalog.addChineseTranslations(this::add);
        CIVBasicControlGuides.addChineseTranslations(this::add);
        CIVMegaShowdownGuides.addChineseTranslations(this::add);
        CIVVillagerDialogueSetup.addChineseTranslations(this::add);
        CIVGymMinionSetup.addChineseTranslations(this::add);
        CIVDailyCommissionSetup.addChineseTranslations(this::add);
        // These three calls take the shared add callback plus a boolean flag, which is passed as
        // true here.
        AbstractLostCastleShadowEntity.addTranslations(this::add, true);
        CIVLegendaryQuestSetup.addTranslations(this::add, true);
        CIVLongDialogueSplits.addTranslations(this::add, true);
        // Guide reading reward popup. The count and amount lines each take one number, and the
        // "more" line takes the number of entries not listed, so 3 gives "……以及另外 3 条词条".
        add("gui.incandescentveritycore.guide_reward.title", "指南阅读完成");
        add("gui.incandescentveritycore.guide_reward.count", "本次阅读完成 %s 条指南");
        add("gui.incandescentveritycore.guide_reward.amount", "获得 %s CobbleDollars");
        add("gui.incandescentveritycore.guide_reward.entries", "本次阅读的词条：");
        add("gui.incandescentveritycore.guide_reward.more", "……以及另外 %s 条词条");
        add("gui.incandescentveritycore.guide_reward.dismiss", "点击任意位置关闭");
        // Quest received popup. The title takes the quest name, and the open line takes the key
        // binding shown inside 【】.
        add("gui.incandescentveritycore.auto_quest_tracking.title", "任务追踪已自动切换");
        add("gui.incandescentveritycore.adventure_quest_received.title", "获得新任务：%s");
        add("gui.incandescentveritycore.adventure_quest_received.summary", "任务简介");
        add("gui.incandescentveritycore.adventure_quest_received.open", "请按【%s】查看");
        add("gui.incandescentveritycore.adventure_quest_received.system", "ARC QUEST // ADVENTURE");
        // These keys sit in Cobblemon's species name key space, giving names to the two species
        // ids miraidonnerf and koraidonnerf.
        add("cobblemon.species.miraidonnerf.name", "虚弱的密勒顿");
        add("cobblemon.species.koraidonnerf.name", "虚弱的固勒顿");

        // Entity display names. Each key is "entity.incandescentveritycore." plus the entity id,
        // and each gym has its own guide and leader key.
        add("entity.incandescentveritycore.teleport_anchor", "传送锚点");
        add("entity.incandescentveritycore.prof_garlania", "大莠博士");
        add("entity.incandescentveritycore.prof_assistant", "大莠博士的助手");
        add("entity.incandescentveritycore.xiao_yao", "小瑶");
        add("entity.incandescentveritycore.decorative_npc", "训练家");
        add("entity.incandescentveritycore.nurse_joy", "乔伊护士");
        add("entity.incandescentveritycore.shadow_grunt", "暗影队喽啰");
        add("entity.incandescentveritycore.shadow_grunt_3_dark_gym_nether", "暗影队干部");
        add("entity.incandescentveritycore.rock_gym_guide", "道馆指引者");
        add("entity.incandescentveritycore.rock_gym_leader", "岩石系道馆主：籽岷");
        add("entity.incandescentveritycore.grass_gym_guide", "道馆指引者");
        add("entity.incandescentveritycore.grass_gym_leader", "草系道馆主：草间拓真");
        add("entity.incandescentveritycore.ghost_gym_guide", "幽灵系道馆指引者");
        add("entity.incandescentveritycore.ghost_gym_leader", "幽灵系道馆主：大村");
        add("entity.incandescentveritycore.shadow_admin", "暗影队干部");
        add("entity.incandescentveritycore.ice_gym_guide", "冰系道馆指引者");
        add("entity.incandescentveritycore.ice_gym_leader", "冰系道馆主：镜璃");
        add("entity.incandescentveritycore.prof_jingli", "镜璃博士");
        add("entity.incandescentveritycore.ground_gym_guide", "地面系道馆指引者");
        add("entity.incandescentveritycore.ground_gym_leader", "地面系道馆主：秋");
        add("entity.incandescentveritycore.fire_gym_guide", "火系道馆指引者");
        add("entity.incandescentveritycore.fire_gym_leader", "火系道馆主：卡斯兰娜");
        add("entity.incandescentveritycore.dark_gym_guide", "恶系道馆指引者");
        add("entity.incandescentveritycore.dark_gym_leader", "恶系道馆主：桑白");
        add("entity.incandescentveritycore.electric_gym_guide", "电系道馆指引者");
        add("entity.incandescentveritycore.electric_gym_leader", "电系道馆主：罗利");
        add("entity.incandescentveritycore.daycare_clerk", "孵蛋屋店员");
        add("entity.incandescentveritycore.move_tutor", "招式教学师");
        add("entity.incandescentveritycore.trainer_association_receptionist", "训练师协会接待员");
        add("entity.incandescentveritycore.hoopa_merchant", "胡帕商人");
        // Merchant entity names built by addMerchant, so "medicine" becomes
        // "entity.incandescentveritycore.merchant_medicine". That key is separate from the
        // hoopa_merchant entry above, so both exist side by side.
        addMerchant("medicine", "药品商人");
        addMerchant("poke_ball", "精灵球商人");
        addMerchant("food", "食物商人");
        addMerchant("pokemon_food", "宝可梦食物商人");
        addMerchant("smartphone", "手机商人");
        addMerchant("experience", "经验商人");
        addMerchant("black_market", "黑市商人");
        addMerchant("safari", "狩猎地带售票员");
        addMerchant("hoopa", "胡帕环门票商人");
        addMerchant("berry", "树果商人");
        addMerchant("blacksmith", "铁匠");
        addMerchant("arcade", "娜姿");

        // Story, interaction and debug messages. The set_data and get_data command lines take the
        // player, key and value in that order.
        add("msg.incandescentveritycore.doctor_help", "<大莠博士>：救命啊！");
        add("msg.incandescentveritycore.trainer_fair_battle", "训练师要堂堂正正的战斗！");
        add("command.incandescentveritycore.debug.set_data.success", "已将 %s 的数据键 %s 设为 %s。");
        add("command.incandescentveritycore.debug.set_data.unknown_key", "未知的CIV玩家数据键：%s");
        add("command.incandescentveritycore.debug.set_data.invalid_value", "值 %s 不适用于CIV玩家数据键 %s。");
        add("command.incandescentveritycore.debug.get_data.success", "%s 的数据键 %s 当前为 %s。");
        add("command.incandescentveritycore.debug.hall_of_fame.success", "已播放名人堂演出测试。");
        add("command.incandescentveritycore.debug.hall_of_fame.player_only", "该命令只能由玩家执行。");
        add("command.incandescentveritycore.debug.hall_of_fame_record.success", "已用当前队伍覆盖并写入你的本地名人堂调试记录。");
        add("command.incandescentveritycore.debug.hall_of_fame_record.empty_party", "当前队伍没有宝可梦，无法写入名人堂记录。");
        add("msg.incandescentveritycore.research_boundary", "前面的区域，以后再来探索吧～");
        add("msg.incandescentveritycore.xiaoyao_battle_unavailable", "现在还无法开始和小瑶的对战。");
        // The first argument is the party's highest level and the second is the current cap, so 55
        // and 50 read "队伍最高等级为 55，超过当前等级上限 50".
        add("msg.incandescentveritycore.rct_level_cap", "队伍最高等级为 %s，超过当前等级上限 %s，无法开始剧情对战。");
        add("gui.incandescentveritycore.level_cap_unlocked.title", "等级上限已提升");
        // Cap unlock banner: old cap first, new cap second.
        add("gui.incandescentveritycore.level_cap_unlocked.change", "宝可梦等级上限由 Lv.%s 解锁至 Lv.%s");
        add("msg.incandescentveritycore.rct_no_active_pokemon", "队伍中没有可出战的宝可梦，无法开始剧情对战。");
        add("msg.incandescentveritycore.rct_check_unavailable", "暂时无法读取对战等级限制，请稍后再试。");
        add("msg.incandescentveritycore.npc_battling_another_player", "这位训练师正在与其他玩家对战，请稍等一下。");
        add("msg.incandescentveritycore.npc_interaction_during_battle", "战斗期间无法与 NPC 交互。");
        // Quest submission checks. Each message says which item or Pokémon has to be carried
        // before the quest stage advances.
        add("msg.incandescentveritycore.mew_hair_required", "背包里没有一撮梦幻的毛发，暂时无法提交给大莠博士。");
        add("msg.incandescentveritycore.ultra_beast_required", "请先把要交给博士检查的究极异兽带在队伍或电脑盒子里，当前任务阶段不会推进。");
        add("msg.incandescentveritycore.pokemon_storage_full", "同行队伍和电脑盒子都已满。请先腾出位置，再来接回这只宝可梦。");
        add("msg.incandescentveritycore.wishing_star_note_required", "请把电系道馆主交给你的许愿星线索纸条带来，当前任务阶段不会推进。");
        add("msg.incandescentveritycore.tera_shard_required", "请把要提交的太晶碎块放在背包或太晶收纳袋中，当前任务阶段不会推进。");
        add("dialogue.incandescentveritycore.replay_prologue", "重新播放开场对话");
        // The waypoint summary takes the map key binding. The facility names below become waypoint
        // keys through addLapilazWaypoint, for example "arcade" becomes
        // "waypoint.incandescentveritycore.lapilaz.arcade".
        add("msg.incandescentveritycore.lapilaz_waypoints_added", "已在地图上标记琉璃市的主要设施。按 %s 打开世界地图查看。");
        addLapilazWaypoint("pokemon_center", "宝可梦中心");
        addLapilazWaypoint("daycare", "吉利蛋饲育屋");
        addLapilazWaypoint("smartphone_shop", "洛托姆手机工房");
        addLapilazWaypoint("experience_shop", "幸运蛋经验糖果屋");
        addLapilazWaypoint("safari_and_hoopa", "狩猎地带&胡帕环售票处");
        addLapilazWaypoint("safari_portal", "狩猎地带传送门");
        addLapilazWaypoint("distortion_world_portal", "扭曲世界传送门");
        addLapilazWaypoint("underground_passage_portal", "地下通道传送门");
        addLapilazWaypoint("trainer_restaurant", "训练家风味食堂");
        addLapilazWaypoint("trainer_home_inn", "训练师之家旅馆");
        addLapilazWaypoint("pokemon_food_shop", "树果零食专卖店");
        addLapilazWaypoint("friendly_shop", "招式教学屋");
        addLapilazWaypoint("blacksmith_shop", "磐铁锻造铺");
        addLapilazWaypoint("berry_shop", "丰彩树果屋");
        addLapilazWaypoint("arcade", "霓虹街机厅");
        addLapilazWaypoint("battle_tower", "天空对战塔");
        addLapilazWaypoint("blessing_bell_tower", "祈福钟楼");
        addLapilazWaypoint("black_market", "神秘商店");
        addLapilazWaypoint("nether_portal", "下界传送门");
        addLapilazWaypoint("battle_frontier", "对战开拓区");
        // Feature lock messages. Each one states its own unlock condition as text (badge count or
        // quest), so the condition lives in the code that shows the message, not here.
        add("msg.incandescentveritycore.wonder_trade_locked", "需要获得第一枚道馆徽章后才能使用奇迹交换机。");
        add("msg.incandescentveritycore.smartphone_app_unavailable", "%s应用暂时无法打开。");
        add("msg.incandescentveritycore.gym_guide_locked", "您当前没有挑战此道馆的命运，请回吧");
        add("msg.incandescentveritycore.accessory.z_power_locked", "完成考古支线后，才能佩戴 Z 招式饰品。");
        add("msg.incandescentveritycore.accessory.mega_locked", "完成幽晶之章后，才能佩戴超级进化饰品。");
        add("msg.incandescentveritycore.accessory.dynamax_locked", "需要收集 8 枚徽章才有资格使用极巨腕带。");
        add("msg.incandescentveritycore.accessory.tera_locked", "完成“太晶之力”任务后，才能佩戴太晶之力饰品。");
        add("msg.incandescentveritycore.auto_battle_locked", "获得第二枚徽章后，才能使用自动战斗。");
        add("msg.incandescentveritycore.safari_teleporter.lapilaz_only", "狩猎穹顶传送器仅可在琉璃市使用。");
        add("msg.incandescentveritycore.safari_teleporter.four_badges_required", "获得四枚道馆徽章后，才能进入狩猎地带。");
        add("msg.incandescentveritycore.hoopa_portal.five_badges_required", "获得五枚道馆徽章后，才能使用地下通道与扭曲世界传送门。");
        add("msg.incandescentveritycore.ultra_space.six_badges_required", "获得六枚道馆徽章后，才能进入究极空间传送门。");
        // Reward notices, written in full-width brackets with a quantity of one.
        add("msg.incandescentveritycore.received_wild_egg", "（获得了野生蛋 × 1！）");
        add("msg.incandescentveritycore.received_incubator", "（获得了蛋孵化器 × 1！）");
        add("msg.incandescentveritycore.received_ability_patch", "（获得了特性膏药 × 1！）");
        // Generic trainer dialogue labels and the move tutor flow: greeting, begin or leave, then
        // one of four move categories or cancel.
        add("dialogue.incandescentveritycore.rct_trainer.name", "训练师");
        add("dialogue.incandescentveritycore.rct_trainer.challenge", "来吧！");
        add("dialogue.incandescentveritycore.rct_trainer.leave", "我再准备一下。");
        add("dialogue.incandescentveritycore.rct_trainer.continue", "知道了。");
        add("dialogue.incandescentveritycore.rct_trainer.unavailable", "嗯...现在似乎还不能和这位训练师对战呢。");
        add("dialogue.incandescentveritycore.move_tutor.greeting", "招式就像宝可梦一路走来的脚印...只要仔细回想，总能发现新的可能。想让你的伙伴磨炼一下招式吗？");
        add("dialogue.incandescentveritycore.move_tutor.begin", "请帮我的宝可梦学习招式。");
        add("dialogue.incandescentveritycore.move_tutor.leave", "我再考虑一下。");
        add("dialogue.incandescentveritycore.move_tutor.choose_category", "好。不同的招式需要不同的练习方法，费用也会有所区别。你想先看看哪一类？");
        add("dialogue.incandescentveritycore.move_tutor.category.level", "回忆招式");
        add("dialogue.incandescentveritycore.move_tutor.category.machine", "招式机与秘传招式");
        add("dialogue.incandescentveritycore.move_tutor.category.tutor", "教学与特殊招式");
        add("dialogue.incandescentveritycore.move_tutor.category.egg", "蛋招式");
        add("dialogue.incandescentveritycore.move_tutor.cancel", "还是算了。");
        // Merchant greetings are keyed by merchant id under cobble_merchant, matching the ids
        // passed to addMerchant. The plain greeting and the generic greeting carry the same text.
        add("dialogue.incandescentveritycore.cobble_merchant.greeting", "欢迎光临！嗯...想看看我今天带来的商品吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.generic.greeting", "欢迎光临！嗯...想看看我今天带来的商品吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.medicine.greeting", "欢迎光临。旅行前要补充些伤药和恢复道具吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.poke_ball.greeting", "噢，是训练师啊。需要添一些适合不同场合的精灵球吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.food.greeting", "刚出炉的食物还热着呢，要带一些在路上吃吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.pokemon_food.greeting", "这些都是宝可梦喜欢的食物，慢慢挑吧。");
        add("dialogue.incandescentveritycore.cobble_merchant.smartphone.greeting", "想换一部手机，还是给现有手机添个新 App 呢？");
        add("dialogue.incandescentveritycore.cobble_merchant.experience.greeting", "想让伙伴成长得更快一些吗？我这里有不少合适的道具。");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.greeting", "嘘...今天的货刚换过一批。能不能遇上想要的东西，就看你的运气了。");
        // Black market menu: probability table, refresh timer, and a paid refresh with a confirm
        // step. The confirm and insufficient funds texts both state the 10000 deposit, so they
        // must change together with that amount.
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.probability", "概率公示");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.choice", "查看下次刷新剩余时间");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.buy_choice", "换一批货");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.confirm", "换一批货需要10000元的保证金，你确定吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.confirm_yes", "确定");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.confirm_no", "再想想");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.success", "钱已经收下了。新的货现在就能看到了。");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.insufficient", "你的余额不够，先准备好10000元再来吧。");
        // The refresh remaining line takes one argument, the time until the next restock.
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.remaining", "下一批货将在 %s 后送到。错过的东西，可不一定还会再来。");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.back", "我再看看别的。");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.locked", "抱歉，没有人引荐的话，我无法与你交易。");
        add("dialogue.incandescentveritycore.cobble_merchant.safari.greeting", "徽章确认完毕。还需要购买狩猎地带的门票或补给吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.hoopa.greeting", "胡帕环后的目的地可不普通。准备好以后再买票吧。");
        add("dialogue.incandescentveritycore.cobble_merchant.berry.greeting", "欢迎来到丰彩树果屋！恢复体力、调整状态，或是给宝可梦做点心需要的树果，这里都备好了。慢慢挑吧！");
        add("dialogue.incandescentveritycore.cobble_merchant.blacksmith.greeting", "叮叮当当！这里是磐铁锻造铺。旅行要用的矿石和金属都备齐了，想让装备更可靠，就先挑好材料吧！");
        add("dialogue.incandescentveritycore.cobble_merchant.arcade.greeting", "欢迎来到霓虹街机厅！想挑战高分榜，就先准备好街机币；要一次多带些，街机币盒也很方便噢。");
        // Shared merchant menu labels, followed by the locked texts for the safari and hoopa
        // sellers, which match the four-badge and five-badge messages above.
        add("dialogue.incandescentveritycore.cobble_merchant.collateral", "抵押宝可梦");
        add("dialogue.incandescentveritycore.cobble_merchant.safari.locked", "抱歉，狩猎地带要等你获得四枚道馆徽章后才会开放。等你完成第四座道馆的挑战，再带着徽章来找我吧。");
        add("dialogue.incandescentveritycore.cobble_merchant.hoopa.locked", "抱歉，地下通道与扭曲世界传送门要等你获得五枚道馆徽章后才会开放。完成第五座道馆的挑战，再带徽章来办理资格吧。");
        add("dialogue.incandescentveritycore.cobble_merchant.buy", "购买");
        add("dialogue.incandescentveritycore.cobble_merchant.bank", "银行");
        // Phone upgrade dialogue: offer, missing card, nothing new to install, install or verify,
        // then done, verified and finish.
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade", "升级手机");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.available", "嗯...你带着可以安装新 App 的 SD 卡呢。我可以把这些 App 一次都装进手机里，需要现在升级吗？");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.missing_card", "要升级手机的话，需要先带一张装有 App 的 SD 卡来，我才能帮你安装噢。");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.no_new_app", "你带来的 SD 卡中的 App 已经安装好了，目前没有可以继续安装的新 App 呢。");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.install", "请帮我安装吧。");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.verify", "那就帮我检查一下吧。");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.back", "我再准备一下。");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.done", "好了，SD 卡里的 App 都已经安装完成了！现在打开手机就能找到它们了噢。");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.verified", "嗯，检查完成了。你的手机已经装好了这张 SD 卡里的 App，不需要再重复安装啦。");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.finish", "谢谢你！");
        add("dialogue.incandescentveritycore.cobble_merchant.leave", "暂时不用，谢谢。");
        // Probability screen labels. The footer describes how the offered goods are drawn:
        // guaranteed items every time, the rest by group or weight, with no repeats.
        add("gui.incandescentveritycore.black_market_probability.title", "神秘商店概率公示");
        add("gui.incandescentveritycore.black_market_probability.subtitle", "当前可出售商品 · 每次刷新独立计算");
        add("gui.incandescentveritycore.black_market_probability.item", "商品");
        add("gui.incandescentveritycore.black_market_probability.price", "价格");
        add("gui.incandescentveritycore.black_market_probability.chance", "出现概率");
        add("gui.incandescentveritycore.black_market_probability.footer", "必定商品每次都会出现；其它商品按对应分组或权重抽取，商品之间不会重复。");
        add("gui.incandescentveritycore.black_market_probability.back", "返回");
        // Collateral screen labels and status lines for pledging, redeeming and buying Pokémon
        // with tokens.
        add("gui.incandescentveritycore.arcade_collateral.title", "娜姿的宝可梦抵押所");
        add("gui.incandescentveritycore.arcade_collateral.balance", "代币：%s");
        add("gui.incandescentveritycore.arcade_collateral.list", "抵押中的宝可梦");
        add("gui.incandescentveritycore.arcade_collateral.party", "当前配队 · 点击宝可梦进行抵押");
        // Explicit argument indexes fix which value goes where, so arguments 2 and 5 give "第 2 / 5
        // 页" even if a translation reorders the markers.
        add("gui.incandescentveritycore.arcade_collateral.page", "第 %1$s / %2$s 页");
        add("gui.incandescentveritycore.arcade_collateral.empty", "目前没有抵押中的宝可梦");
        add("gui.incandescentveritycore.arcade_collateral.remaining", "剩余 %s 天");
        // Argument 1 is the Pokémon name and argument 2 the token amount, each placed inside 【】.
        add("gui.incandescentveritycore.arcade_collateral.confirm.pledge", "【%1$s】可抵押【%2$s代币】，确定要抵押吗？");
        add("gui.incandescentveritycore.arcade_collateral.confirm.redeem", "确定要赎回【%s】吗？");
        add("gui.incandescentveritycore.arcade_collateral.confirm.purchase", "确定要购买【%s】吗？");
        add("gui.incandescentveritycore.arcade_collateral.confirm.price", "需支付 %s 代币");
        add("gui.incandescentveritycore.arcade_collateral.confirm.yes", "确定");
        add("gui.incandescentveritycore.arcade_collateral.confirm.no", "取消");
        add("gui.incandescentveritycore.arcade_collateral.status.pledged", "抵押成功，代币已存入。");
        add("gui.incandescentveritycore.arcade_collateral.status.redeemed", "赎回成功。");
        add("gui.incandescentveritycore.arcade_collateral.status.purchased", "购买成功，宝可梦已送入配队或电脑。");
        add("gui.incandescentveritycore.arcade_collateral.status.pokemon_missing", "该宝可梦已不在你的配队中。");
        add("gui.incandescentveritycore.arcade_collateral.status.insufficient_coins", "代币不足。");
        add("gui.incandescentveritycore.arcade_collateral.status.already_sold", "这只宝可梦已被其他玩家买走。");
        add("gui.incandescentveritycore.arcade_collateral.status.storage_full", "配队与电脑均已满，无法接收宝可梦。");
        // These status texts state the rules (level 10 or above, one pledge per game day) only as
        // text. The checks themselves are elsewhere.
        add("gui.incandescentveritycore.arcade_collateral.status.level_required", "只有 10 级及以上的宝可梦才能抵押。");
        add("gui.incandescentveritycore.arcade_collateral.status.daily_limit", "每个游戏日只能抵押一只宝可梦。");
        add("gui.incandescentveritycore.arcade_collateral.status.invalid_pokemon", "宝可梦数据无法读取，交易已取消。");
        add("gui.incandescentveritycore.arcade_collateral.status.merchant_unavailable", "距离娜姿太远，交易已取消。");

        // Story items, each with a name key plus a ".description" key under the item namespace.
        add("block.incandescentveritycore.pokemon_box", "大莠博士的手提箱");
        add("item.incandescentveritycore.letter_to_doctor", "给大莠博士的信");
        add("item.incandescentveritycore.letter_to_doctor.description", "妈妈嘱托我交给大莠博士的信");
        add("item.incandescentveritycore.half_love_ball", "半个爱心球");
        add("item.incandescentveritycore.half_love_ball.description", "击败百变怪后，小瑶送我的礼物，好好保存着吧！");
        add("item.incandescentveritycore.wishing_star_clue_note", "记载着许愿星踪迹的纸条");
        add("item.incandescentveritycore.wishing_star_clue_note.description", "电系道馆主交给我的线索，上面标注着祈愿树海的位置。");
        add("item.incandescentveritycore.love_ball", "爱心球");
        add("item.incandescentveritycore.love_ball.description", "一颗寄托着心意的特殊精灵球");
        add("item.incandescentveritycore.sd_card", "SD卡");
        add("item.incandescentveritycore.sd_card.description", "用于存储重要数据的便携式存储卡");
        // addSdCard writes both the name and a shared upgrade description for each card id, so
        // "pc_app_sd_card" yields "item.incandescentveritycore.pc_app_sd_card" and
        // "item.incandescentveritycore.pc_app_sd_card.description".
        addSdCard("nature_compass_app_sd_card", "携带自然罗盘app的SD卡");
        addSdCard("structure_compass_app_sd_card", "携带结构罗盘app的SD卡");
        addSdCard("waystone_app_sd_card", "携带传送石app的SD卡");
        addSdCard("healing_app_sd_card", "携带治疗仪的SD卡");
        addSdCard("pc_app_sd_card", "携带电脑的SD卡");
        addSdCard("cloud_app_sd_card", "携带云端（末影箱）的SD卡");
        addSdCard("pokedex_app_sd_card", "携带图鉴的SD卡");
        addSdCard("pokemon_tracker_app_sd_card", "携带宝可梦追踪器app的SD卡");
        addSdCard("fishing_navigator_app_sd_card", "携带垂钓导航器app的SD卡");
        addSdCard("ultra_space_app_sd_card", "装有究极空间传送App的SD卡");
        // The MineChat card is added directly instead of through addSdCard because its description
        // differs from the shared upgrade text.
        add("item.incandescentveritycore.mine_chat_app_sd_card", "装有MineChat聊天App的SD卡");
        add("item.incandescentveritycore.mine_chat_app_sd_card.description", "MineChat的备用安装卡；所有智能手机均已预装该应用。");

        add("item.incandescentveritycore.fresh_water", "美味之水");
        add("item.incandescentveritycore.fresh_water.description", "富含矿物质的水，能让一只宝可梦恢复30HP。");

        // Badge names are keyed in the badgebox namespace, one key per badge item plus the box
        // itself.
        add("item.badgebox.rock_badge", "岩石徽章");
        add("item.badgebox.grass_badge", "草系徽章");
        add("item.badgebox.ghost_badge", "幽灵系徽章");
        add("item.badgebox.ice_badge", "冰系徽章");
        add("item.badgebox.fire_badge", "余烬徽章");
        add("item.badgebox.badgesbox", "徽章盒");

        // Smartphone action labels under the cobblemon_smartphone namespace, followed by the ultra
        // space teleport messages for battle, wrong dimension, unloaded dimension, and entering or
        // returning.
        add("cobblemon_smartphone.action.xaero_map", "打开世界地图");
        add("cobblemon_smartphone.action.structure_compass", "打开结构罗盘");
        add("cobblemon_smartphone.action.nature_compass", "打开自然罗盘");
        add("cobblemon_smartphone.action.fishing_navigator", "打开垂钓导航器");
        add("cobblemon_smartphone.action.ultra_space", "究极空间传送");
        add("cobblemon_smartphone.action.mine_chat", "打开MineChat");
        add("msg.incandescentveritycore.ultra_space.teleport_in_battle", "对战期间无法使用究极空间传送。");
        add("msg.incandescentveritycore.ultra_space.wrong_dimension", "究极空间传送只能在主世界或究极空间使用。");
        add("msg.incandescentveritycore.ultra_space.dimension_missing", "究极空间暂时无法连接，请确认究极空间维度已正确加载。");
        add("msg.incandescentveritycore.ultra_space.entered", "已进入究极空间。");
        add("msg.incandescentveritycore.ultra_space.returned", "已返回主世界。");
        add("msg.incandescentveritycore.story_teleport.in_battle", "对战期间无法传送至剧情地点。");
        // Creative tab title, keyed by itemGroup plus the mod id.
        add("itemGroup.incandescentveritycore", "方可梦：炽白真形");

        // Called last, after every literal entry and delegated block above has been added.
        addStoryTranslations();
    }

    /**
     * Writes two keys per card: the name under "item.incandescentveritycore." plus id, and a
     * ".description" key that holds the same upgrade hint for every card passed here.
     */
    private void addSdCard(String id, String name) {
        add("item.incandescentveritycore." + id, name);
        add("item.incandescentveritycore." + id + ".description", "可以在琉璃市手机店对手机进行升级，解锁对应的app。");
    }

    /**
     * Prefixes the id with "merchant_" under the entity namespace, so "arcade" becomes
     * "entity.incandescentveritycore.merchant_arcade".
     */
    private void addMerchant(String id, String name) {
        add("entity.incandescentveritycore.merchant_" + id, name);
    }

    /**
     * Places each facility under the lapilaz waypoint namespace, so "battle_tower" becomes
     * "waypoint.incandescentveritycore.lapilaz.battle_tower".
     */
    private void addLapilazWaypoint(String id, String name) {
        add("waypoint.incandescentveritycore.lapilaz." + id, name);
    }

    /**
     * Adds one region name per generation key, gen1_kanto through gen9_paldea. Each key suffix is
     * the region id that the legendary phase strings refer to.
     */
    private void addLegendaryRegions(boolean zh) {
        add("quest.incandescentveritycore.growth.legendary.region.gen1_kanto", "关都");
        add("quest.incandescentveritycore.growth.legendary.region.gen2_johto", "城都");
        add("quest.incandescentveritycore.growth.legendary.region.gen3_hoenn", "丰缘");
        add("quest.incandescentveritycore.growth.legendary.region.gen4_sinnoh", "神奥");
        add("quest.incandescentveritycore.growth.legendary.region.gen5_unova", "合众");
        add("quest.incandescentveritycore.growth.legendary.region.gen6_kalos", "卡洛斯");
        add("quest.incandescentveritycore.growth.legendary.region.gen7_alola", "阿罗拉");
        add("quest.incandescentveritycore.growth.legendary.region.gen8_galar", "伽勒尔");
        add("quest.incandescentveritycore.growth.legendary.region.gen9_paldea", "帕底亚");
    }
}
