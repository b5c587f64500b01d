/*
 * Enumerates the story dialogue roles, each bundling a string id, a translation key, a texture
 * path, a XiaoYao flag and an optional player-progress flag. Entities look a role up by id through
 * fromId, read name and skin from it, and ask isVisibleTo whether the current player should see
 * it. The XiaoYao flag lets entity classes split the roles between a generic actor and
 * XiaoYao-specific actors.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;

import net.minecraft.world.entity.player.Player;

public enum StoryDialogueActorRole {
    PROLOGUE_XIAO_3(
            "prologue_xiao_3",
            "entity.incandescentveritycore.xiao_yao",
            "textures/entity/npc/xiao_yao.png",
            true,
            CIVPlayerDataManager.displayXiaoYao3ResearchInstitute
    ),
    CHAPTER_1_SHADOW_GRUNT(
            "chapter_1_shadow_grunt",
            "entity.incandescentveritycore.shadow_grunt",
            "textures/entity/npc/merlin.png",
            false,
            CIVPlayerDataManager.displayShadowGrunt1LapilazCity
    ),
    ROCK_LEADER(
            "rock_leader",
            "entity.incandescentveritycore.rock_gym_leader",
            "textures/entity/npc/zi_min.png",
            false,
            CIVPlayerDataManager.displayRockGymLeader1Gyms
    ),
    ROCK_XIAO_6(
            "rock_xiao_6",
            "entity.incandescentveritycore.xiao_yao",
            "textures/entity/npc/xiao_yao.png",
            true,
            CIVPlayerDataManager.displayXiaoYao6ResearchInstitute
    ),
    GRASS_LEADER(
            "grass_leader",
            "entity.incandescentveritycore.grass_gym_leader",
            "textures/entity/npc/grass_gym_leader.png",
            false,
            CIVPlayerDataManager.displayGrassGymLeader1Gyms
    ),
    GHOST_CAVE_LEADER(
            "ghost_cave_leader",
            "entity.incandescentveritycore.ghost_gym_leader",
            "textures/entity/npc/ghost_gym_leader.png",
            false,
            CIVPlayerDataManager.displayGhostGymLeader1LapilazCity
    ),
    GHOST_ADMIN_1(
            "ghost_admin_1",
            "entity.incandescentveritycore.shadow_admin",
            "textures/entity/npc/merlin.png",
            false,
            CIVPlayerDataManager.displayShadowAdmin1LapilazCity
    ),
    /**
     * Both ghost admin roles share one translation key and skin and differ only in id and
     * visibility flag, so a player may see either, both or neither depending on those two flags.
     */
    GHOST_ADMIN_2(
            "ghost_admin_2",
            "entity.incandescentveritycore.shadow_admin",
            "textures/entity/npc/merlin.png",
            false,
            CIVPlayerDataManager.displayShadowAdmin2LapilazCity
    ),
    GHOST_GYM_LEADER(
            "ghost_gym_leader",
            "entity.incandescentveritycore.ghost_gym_leader",
            "textures/entity/npc/ghost_gym_leader.png",
            false,
            CIVPlayerDataManager.displayGhostGymLeader2Gyms
    ),
    ICE_LEADER(
            "ice_leader",
            "entity.incandescentveritycore.ice_gym_leader",
            "textures/entity/npc/xiaowu.png",
            false,
            CIVPlayerDataManager.displayIceGymLeader1Gyms
    ),
    GROUND_LEADER(
            "ground_leader",
            "entity.incandescentveritycore.ground_gym_leader",
            "textures/entity/npc/ground_gym_leader.png",
            false,
            CIVPlayerDataManager.displayGroundGymLeader1Gyms
    ),
    FIRE_LEADER(
            "fire_leader",
            "entity.incandescentveritycore.fire_gym_leader",
            "textures/entity/npc/fire_gym_leader.png",
            false,
            CIVPlayerDataManager.displayFireGymLeader1Gyms
    ),
    DARK_LEADER(
            "dark_leader",
            "entity.incandescentveritycore.dark_gym_leader",
            "textures/entity/npc/dark_gym_leader.png",
            false,
            CIVPlayerDataManager.displayDarkGymLeader1Gyms
    ),
    ELECTRIC_LEADER(
            "electric_leader",
            "entity.incandescentveritycore.electric_gym_leader",
            "textures/entity/npc/electric_gym_leader.png",
            false,
            CIVPlayerDataManager.displayElectricGymLeader1Gyms
    ),
    ELECTRIC_XIAO_13(
            "electric_xiao_13",
            "entity.incandescentveritycore.xiao_yao",
            "textures/entity/npc/xiao_yao.png",
            true,
            CIVPlayerDataManager.displayXiaoYao13ElectricGymArenaGyms
    ),
    /**
     * LOST_CASTLE_GRUNT is the only role with a null visibility flag, so isVisibleTo returns true
     * for it for every player.
     */
    LOST_CASTLE_GRUNT(
            "lost_castle_grunt",
            "entity.incandescentveritycore.shadow_grunt",
            "textures/entity/npc/merlin.png",
            false,
            null
    );

    /**
     * Key matched by fromId; every constant's id is distinct, so a lookup has at most one hit.
     */
    private final String id;
    private final String translationKey;
    private final String texturePath;
    /**
     * True only for PROLOGUE_XIAO_3, ROCK_XIAO_6 and ELECTRIC_XIAO_13, the three roles that use
     * the xiao_yao key and texture.
     */
    private final boolean xiaoYao;
    /**
     * 可见性不直接写进 EntityType，而是通过玩家进度动态决定；为 null 时始终可见。
     */
    private final CIVPlayerDataManager.BoolData visibility;

    /**
     * Constants must pass arguments in the order id, translation key, texture, XiaoYao flag,
     * visibility flag; the three adjacent String parameters would still compile if swapped.
     */
    StoryDialogueActorRole(String id, String translationKey, String texturePath, boolean xiaoYao, CIVPlayerDataManager.BoolData visibility) {
        this.id = id;
        this.translationKey = translationKey;
        this.texturePath = texturePath;
        this.xiaoYao = xiaoYao;
        this.visibility = visibility;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    public String texturePath() {
        return texturePath;
    }

    public boolean isXiaoYao() {
        return xiaoYao;
    }

    /**
     * The null check short-circuits, so get is only called on a flag that exists; for ROCK_LEADER
     * the result is whatever displayRockGymLeader1Gyms holds for this player.
     */
    public boolean isVisibleTo(Player player) {
        return visibility == null || visibility.get(player);
    }

    /**
     * Linear scan comparing with equals; an unknown id, or null, matches nothing and falls back to
     * ROCK_LEADER instead of throwing, e.g. fromId("ice_leader") gives ICE_LEADER while
     * fromId("ice") gives ROCK_LEADER.
     */
    public static StoryDialogueActorRole fromId(String id) {
        for (StoryDialogueActorRole role : values()) {
            if (role.id.equals(id)) {
                return role;
            }
        }
        return ROCK_LEADER;
    }
}
