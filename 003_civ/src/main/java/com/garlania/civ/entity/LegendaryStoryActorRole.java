/*
 * Maps each legendary-quest actor entity type to a display translation key, a texture path and the
 * per-player flag that decides whether that actor is shown. fromType picks a role from the path of
 * the entity type's registry key, so every registered actor type needs a matching switch case.
 * isVisibleTo then reads the role's flag, with an extra retreat check for two roles. Many roles
 * share a key, texture or flag, so one flag can show or hide a whole group at once.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public enum LegendaryStoryActorRole {
    MEWTWO_PROFESSOR("entity.incandescentveritycore.prof_ardent", "textures/entity/npc/prof_ardent.png", CIVPlayerDataManager.displayLegendaryMewtwoProfessor),
    TERRA_MAXIE("entity.incandescentveritycore.legendary.maxie", "textures/entity/npc/maxie.png", CIVPlayerDataManager.displayLegendaryTerraMaxie),
    TERRA_MAGMA_GRUNT("entity.incandescentveritycore.legendary.magma_grunt", "textures/entity/npc/magma_grunt.png", CIVPlayerDataManager.displayLegendaryTerraMagmaGrunt),
    MARINE_ARCHIE("entity.incandescentveritycore.legendary.archie", "textures/entity/npc/archie.png", CIVPlayerDataManager.displayLegendaryMarineArchie),
    MARINE_AQUA_GRUNT("entity.incandescentveritycore.legendary.aqua_grunt", "textures/entity/npc/aqua_grunt.png", CIVPlayerDataManager.displayLegendaryMarineAquaGrunt),
    MARINE_MAXIE("entity.incandescentveritycore.legendary.maxie", "textures/entity/npc/maxie.png", CIVPlayerDataManager.displayLegendaryMarineMaxie),
    /**
     * All eight LAPILAZ roles below share one visibility flag, so they appear and disappear
     * together. The only exception is the retreat override in isVisibleTo.
     */
    LAPILAZ_ARCHIE("entity.incandescentveritycore.legendary.archie", "textures/entity/npc/archie.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    LAPILAZ_MAXIE("entity.incandescentveritycore.legendary.maxie", "textures/entity/npc/maxie.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    LAPILAZ_PROFESSOR("entity.incandescentveritycore.prof_ardent", "textures/entity/npc/prof_ardent.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    LAPILAZ_XIAO_YAO("entity.incandescentveritycore.xiao_yao", "textures/entity/npc/xiao_yao.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    LAPILAZ_ARCADIA("entity.incandescentveritycore.legendary.arcadia", "textures/entity/npc/arcadia.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    LAPILAZ_HUANGMENG("entity.incandescentveritycore.legendary.huangmeng", "textures/entity/npc/huangmeng.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    LAPILAZ_PERARISU("entity.incandescentveritycore.legendary.perarisu", "textures/entity/npc/perarisu.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    LAPILAZ_SANGBAI("entity.incandescentveritycore.legendary.sangbai", "textures/entity/npc/dark_gym_leader.png", CIVPlayerDataManager.displayLegendaryLapilazCrisisActors),
    SKY_PILLAR_ARCADIA("entity.incandescentveritycore.legendary.arcadia", "textures/entity/npc/arcadia.png", CIVPlayerDataManager.displayLegendarySkyPillarArcadia),
    /**
     * The three draconid roles have the same key, texture and flag. They stay separate constants
     * so that fromType can map three different registry paths, and isSkyPillarDraconid treats them
     * as one group.
     */
    SKY_PILLAR_DRACONID_1("entity.incandescentveritycore.legendary.draconid", "textures/entity/npc/draconid.png", CIVPlayerDataManager.displayLegendarySkyPillarDraconids),
    SKY_PILLAR_DRACONID_2("entity.incandescentveritycore.legendary.draconid", "textures/entity/npc/draconid.png", CIVPlayerDataManager.displayLegendarySkyPillarDraconids),
    SKY_PILLAR_DRACONID_3("entity.incandescentveritycore.legendary.draconid", "textures/entity/npc/draconid.png", CIVPlayerDataManager.displayLegendarySkyPillarDraconids);

    private final String translationKey;
    private final String texturePath;
    /**
     * Per-player flag read by isVisibleTo. It is shared by several roles, so changing it affects
     * every role that holds it.
     */
    private final CIVPlayerDataManager.BoolData visibility;

    LegendaryStoryActorRole(String translationKey, String texturePath, CIVPlayerDataManager.BoolData visibility) {
        this.translationKey = translationKey;
        this.texturePath = texturePath;
        this.visibility = visibility;
    }

    public String translationKey() {
        return translationKey;
    }

    public String texturePath() {
        return texturePath;
    }

    /**
     * Only LAPILAZ_ARCHIE and LAPILAZ_MAXIE check the retreat flag, and only before their own
     * flag. For example, with the crisis flag true and the retreat flag true, LAPILAZ_ARCHIE
     * returns false but LAPILAZ_PROFESSOR still returns true. Every other role depends on its
     * visibility flag alone.
     */
    public boolean isVisibleTo(Player player) {
        if ((this == LAPILAZ_ARCHIE || this == LAPILAZ_MAXIE) && CIVPlayerDataManager.legendaryLapilazVillainsRetreated.get(player)) {
            return false;
        }
        return visibility.get(player);
    }

    /**
     * Compares only the path of the registry key and ignores the namespace. A key whose path is
     * legendary_marine_maxie yields MARINE_MAXIE whatever its namespace. Any path not listed
     * throws IllegalStateException, so callers should pass only the actor types listed here.
     */
    public static LegendaryStoryActorRole fromType(EntityType<?> type) {
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        return switch (path) {
            case "legendary_mewtwo_professor" -> MEWTWO_PROFESSOR;
            case "legendary_terra_maxie" -> TERRA_MAXIE;
            case "legendary_terra_magma_grunt" -> TERRA_MAGMA_GRUNT;
            case "legendary_marine_archie" -> MARINE_ARCHIE;
            case "legendary_marine_aqua_grunt" -> MARINE_AQUA_GRUNT;
            case "legendary_marine_maxie" -> MARINE_MAXIE;
            case "legendary_lapilaz_archie" -> LAPILAZ_ARCHIE;
            case "legendary_lapilaz_maxie" -> LAPILAZ_MAXIE;
            case "legendary_lapilaz_professor" -> LAPILAZ_PROFESSOR;
            case "legendary_lapilaz_xiao_yao" -> LAPILAZ_XIAO_YAO;
            case "legendary_lapilaz_arcadia" -> LAPILAZ_ARCADIA;
            case "legendary_lapilaz_huangmeng" -> LAPILAZ_HUANGMENG;
            case "legendary_lapilaz_perarisu" -> LAPILAZ_PERARISU;
            case "legendary_lapilaz_sangbai" -> LAPILAZ_SANGBAI;
            case "legendary_sky_pillar_arcadia" -> SKY_PILLAR_ARCADIA;
            case "legendary_sky_pillar_draconid_1" -> SKY_PILLAR_DRACONID_1;
            case "legendary_sky_pillar_draconid_2" -> SKY_PILLAR_DRACONID_2;
            case "legendary_sky_pillar_draconid_3" -> SKY_PILLAR_DRACONID_3;
            default -> throw new IllegalStateException("Unknown legendary actor type: " + path);
        };
    }

    /**
     * True for exactly the three SKY_PILLAR_DRACONID constants and false for every other role.
     */
    public boolean isSkyPillarDraconid() {
        return this == SKY_PILLAR_DRACONID_1 || this == SKY_PILLAR_DRACONID_2 || this == SKY_PILLAR_DRACONID_3;
    }
}
