/*
 * Declares the mod's config spec and exposes its values to the rest of the mod. It has two
 * sections: developer toggles, and an entity-control section with a blacklist, a whitelist and
 * logging toggles. On load and reload, the list strings are resolved against the built-in entity
 * registry into two sets of entity types, and shouldBlock reads those sets. A reload also watches
 * the tracked-quest teleport toggle and, when it turns on, asks CIVDeveloperMode to perform the
 * teleport. Until the first loading event fills the sets, shouldBlock returns false for every
 * type.
 */
package com.garlania.civ;

import com.garlania.civ.debug.CIVDeveloperMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Lets onLoad and onReload receive config events for this mod id as static handlers.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public class CIVConfig {
    /**
     * The static initializer uses this one builder for every definition, so each push must be
     * matched by a pop before build is called.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.BooleanValue DISABLE_NPC_PLACEMENT_ON_WORLD_GENERATION;
    private static final ModConfigSpec.BooleanValue ALLOW_KEY_DIMENSION_BLOCK_TICKS;
    private static final ModConfigSpec.BooleanValue ALLOW_KEY_DIMENSION_BLOCK_MODIFICATION;
    private static final ModConfigSpec.BooleanValue SHOW_HIDDEN_NPCS_ON_MAP;
    private static final ModConfigSpec.BooleanValue ALLOW_ONE_HIT_KILL_NPCS;
    private static final ModConfigSpec.BooleanValue DISABLE_NPC_AUTO_RESET;
    private static final ModConfigSpec.BooleanValue DISABLE_LEVEL_CAP;
    private static final ModConfigSpec.BooleanValue SKIP_ALL_BATTLES;
    private static final ModConfigSpec.BooleanValue TELEPORT_TO_TRACKED_QUEST_MARKER;
    private static final ModConfigSpec.BooleanValue SKIP_DIALOGUE_DELAYS;
    private static final ModConfigSpec.BooleanValue SKIP_ALL_TIME_LOCKS;
    private static final ModConfigSpec.BooleanValue SHOW_NPC_IDS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_WHITELIST;
    private static final ModConfigSpec.BooleanValue DEBUG_JOIN_LEVEL;
    private static final ModConfigSpec.BooleanValue DEBUG_NATURAL_SPAWN;
    private static final ModConfigSpec.BooleanValue DEBUG_POTENTIAL_SPAWNS;

    static final ModConfigSpec SPEC;

    static {
        // Every value defined between this push and the next pop lives under the developerMode
        // section, for example developerMode.skipAllBattles.
        BUILDER.comment("开发阶段使用的独立功能开关。所有选项默认关闭。").push("developerMode");
        DISABLE_NPC_PLACEMENT_ON_WORLD_GENERATION = BUILDER
                .comment("世界生成或关键维度首次加载时不自动摆放剧情 NPC。")
                .define("disableNpcPlacementOnWorldGeneration", false);
        ALLOW_KEY_DIMENSION_BLOCK_TICKS = BUILDER
                .comment("允许琉璃市和试炼殿堂内的随机、计划、流体、邻居及形状更新。")
                .define("allowKeyDimensionBlockTicks", false);
        ALLOW_KEY_DIMENSION_BLOCK_MODIFICATION = BUILDER
                .comment("允许修改研究所、琉璃市和试炼殿堂内的方块。关闭时创造模式也受保护。")
                .define("allowKeyDimensionBlockModification", false);
        SHOW_HIDDEN_NPCS_ON_MAP = BUILDER
                .comment("允许 Xaero 地图雷达显示当前玩家剧情中隐藏的 NPC 和场景宝可梦。")
                .define("showHiddenNpcsOnMap", false);
        ALLOW_ONE_HIT_KILL_NPCS = BUILDER
                .comment("NPC、Cobblemon 训练师 NPC 或传送锚点受到玩家伤害时立即移除。")
                .define("allowOneHitKillNpcs", false);
        DISABLE_NPC_AUTO_RESET = BUILDER
                .comment("取消固定 NPC 每隔一段时间自动回到 WorldUtils 出生点。")
                .define("disableNpcAutoReset", false);
        DISABLE_LEVEL_CAP = BUILDER
                .comment("解除 CIV 与 RCT 的宝可梦等级锁。剧情战斗仍要求队伍中有可战斗的宝可梦。")
                .define("disableLevelCap", false);
        SKIP_ALL_BATTLES = BUILDER
                .comment("仅限单人调试：所有 Cobblemon 战斗开始后立即按玩家胜利正常结算。")
                .define("skipAllBattles", false);
        TELEPORT_TO_TRACKED_QUEST_MARKER = BUILDER
                .comment("仅限单人调试：传送到当前追踪任务的有效剧情路标。")
                .define("teleportToTrackedQuestMarker", false);
        SKIP_DIALOGUE_DELAYS = BUILDER
                .comment("仅限单人调试：跳过 ArcQuest 对话延迟和单选项，直到需要选择的分支。")
                .define("skipDialogueDelays", false);
        SKIP_ALL_TIME_LOCKS = BUILDER
                .comment("仅限单人调试：立即完成所有需要等待一个游戏日的任务阶段。")
                .define("skipAllTimeLocks", false);
        SHOW_NPC_IDS = BUILDER
                .comment("仅限开发调试：强制渲染 NPC，并在其上方显示实体 ID 和可用的 NPC ID。")
                .define("showNpcIds", false);
        BUILDER.pop();

        BUILDER.comment("实体生成禁用与诊断设置。").push("entityControl");
        // The supplier gives an empty string for newly added list elements, and the validator
        // accepts any String, so blank or malformed entries can reach resolvePattern, which skips
        // or ignores them.
        ENTITY_BLACKLIST = BUILDER
                .comment("实体黑名单。支持 mod_id:* 通配符表示该 MOD 下的所有实体。")
                .defineList("entityBlacklist", List.of("cataclysm:*", "minecraft:*", "quark:*"), () -> "", o -> o instanceof String);
        ENTITY_WHITELIST = BUILDER
                .comment("实体白名单，优先级高于黑名单。即使被黑名单匹配，白名单中的实体仍可生成。")
                .defineList("entityWhitelist", List.of("minecraft:player", "minecraft:villager", "minecraft:armor_stand", "minecraft:ender_dragon"), () -> "", o -> o instanceof String);
        DEBUG_JOIN_LEVEL = BUILDER
                .comment("开启后，阻止实体加入世界时输出日志并通知 OP 玩家。")
                .define("debugJoinLevel", false);
        DEBUG_NATURAL_SPAWN = BUILDER
                .comment("开启后，阻止生物自然生成时输出日志并通知 OP 玩家。")
                .define("debugNaturalSpawn", false);
        DEBUG_POTENTIAL_SPAWNS = BUILDER
                .comment("开启后，从潜在生成列表移除实体时输出日志并通知 OP 玩家。")
                .define("debugPotentialSpawns", false);
        BUILDER.pop();
        // The spec is built only after both sections have been popped, so every value above is
        // bound to SPEC.
        SPEC = BUILDER.build();
    }

    /**
     * These sets hold the entity types resolved from the list strings; they are rebuilt on each
     * load or reload and read only under the class lock.
     */
    private static final Set<EntityType<?>> BLACKLISTED_TYPES = new HashSet<>();
    private static final Set<EntityType<?>> WHITELISTED_TYPES = new HashSet<>();
    /**
     * This stays false until the first load, so reload logic can tell a real change from the
     * initial value.
     */
    private static boolean teleportSettingInitialized;
    private static boolean previousTeleportSetting;

    @SubscribeEvent
    static void onLoad(ModConfigEvent.Loading event) {
        // Config events can fire for other configs too, so only events for this exact SPEC
        // instance are handled.
        if (event.getConfig().getSpec() == SPEC) {
            refreshEntitySets();
            // Records the startup value as a baseline without requesting a teleport, so a toggle
            // that is already true when the game starts does nothing.
            previousTeleportSetting = TELEPORT_TO_TRACKED_QUEST_MARKER.get();
            teleportSettingInitialized = true;
        }
    }

    @SubscribeEvent
    static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            refreshEntitySets();
            boolean teleportEnabled = TELEPORT_TO_TRACKED_QUEST_MARKER.get();
            // A teleport is requested only when the value goes from false to true. For example,
            // false→true requests one teleport, while true→true and true→false request nothing.
            if (teleportSettingInitialized && teleportEnabled && !previousTeleportSetting) {
                CIVDeveloperMode.requestTrackedQuestTeleport();
            }
            previousTeleportSetting = teleportEnabled;
            teleportSettingInitialized = true;
        }
    }

    /**
     * The sets are cleared before refilling so that entries removed from the config stop applying.
     * Holding the class lock here and in shouldBlock means a check never sees a half-rebuilt set.
     */
    private static synchronized void refreshEntitySets() {
        BLACKLISTED_TYPES.clear();
        WHITELISTED_TYPES.clear();
        // With the defaults, "minecraft:*" blacklists every vanilla type, and the whitelist below
        // then exempts player, villager, armor_stand and ender_dragon.
        for (String entry : ENTITY_BLACKLIST.get()) {
            resolvePattern(entry, BLACKLISTED_TYPES);
        }
        for (String entry : ENTITY_WHITELIST.get()) {
            resolvePattern(entry, WHITELISTED_TYPES);
        }
        CIVCoreMod.LOGGER.info("CIV entity filter refreshed: {} blacklisted, {} whitelisted types", BLACKLISTED_TYPES.size(), WHITELISTED_TYPES.size());
    }

    private static void resolvePattern(String entry, Set<EntityType<?>> target) {
        String trimmed = entry.trim();
        // Blank entries, such as those added through the empty-string supplier, are skipped.
        if (trimmed.isEmpty()) return;
        // For "quark:*", modId becomes "quark" and every registered type whose namespace equals it
        // exactly is added. The comparison is case-sensitive, so "Quark:*" matches nothing.
        if (trimmed.endsWith(":*")) {
            String modId = trimmed.substring(0, trimmed.length() - 2);
            BuiltInRegistries.ENTITY_TYPE.forEach(type -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                if (id != null && id.getNamespace().equals(modId)) {
                    target.add(type);
                }
            });
        } else {
            // tryParse returns null for an invalid id, and a bare path like "zombie" falls back to
            // the minecraft namespace. A valid id that names no registered type is dropped
            // silently by getOptional.
            ResourceLocation id = ResourceLocation.tryParse(trimmed);
            if (id != null) {
                BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(target::add);
            }
        }
    }

    /**
     * The getters read the live config value on each call, so they follow reloads without needing
     * a refresh, unlike the entity sets.
     */
    public static boolean isNpcPlacementOnWorldGenerationDisabled() {
        return DISABLE_NPC_PLACEMENT_ON_WORLD_GENERATION.get();
    }

    public static boolean areKeyDimensionBlockTicksAllowed() {
        return ALLOW_KEY_DIMENSION_BLOCK_TICKS.get();
    }

    public static boolean isKeyDimensionBlockModificationAllowed() {
        return ALLOW_KEY_DIMENSION_BLOCK_MODIFICATION.get();
    }

    public static boolean shouldShowHiddenNpcsOnMap() {
        return SHOW_HIDDEN_NPCS_ON_MAP.get();
    }

    public static boolean isOneHitNpcRemovalAllowed() {
        return ALLOW_ONE_HIT_KILL_NPCS.get();
    }

    public static boolean isNpcAutoResetDisabled() {
        return DISABLE_NPC_AUTO_RESET.get();
    }

    public static boolean isLevelCapDisabled() {
        return DISABLE_LEVEL_CAP.get();
    }

    public static boolean isSkipAllBattlesEnabled() {
        return SKIP_ALL_BATTLES.get();
    }

    public static boolean isTeleportToTrackedQuestMarkerEnabled() {
        return TELEPORT_TO_TRACKED_QUEST_MARKER.get();
    }

    public static boolean isSkipDialogueDelaysEnabled() {
        return SKIP_DIALOGUE_DELAYS.get();
    }

    public static boolean isSkipAllTimeLocksEnabled() {
        return SKIP_ALL_TIME_LOCKS.get();
    }

    public static boolean isShowNpcIdsEnabled() {
        return SHOW_NPC_IDS.get();
    }

    public static boolean isDebugJoinLevelEnabled() {
        return DEBUG_JOIN_LEVEL.get();
    }

    public static boolean isDebugNaturalSpawnEnabled() {
        return DEBUG_NATURAL_SPAWN.get();
    }

    public static boolean isDebugPotentialSpawnsEnabled() {
        return DEBUG_POTENTIAL_SPAWNS.get();
    }

    /**
     * The whitelist is checked first. With the defaults, minecraft:player is in both sets and
     * returns false, minecraft:zombie is only blacklisted and returns true, and a type in neither
     * set returns false.
     */
    public static synchronized boolean shouldBlock(EntityType<?> type) {
        if (WHITELISTED_TYPES.contains(type)) {
            return false;
        }
        return BLACKLISTED_TYPES.contains(type);
    }
}
