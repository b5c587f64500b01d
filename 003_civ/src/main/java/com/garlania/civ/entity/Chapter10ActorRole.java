/*
 * Fixed table of chapter 10 actor roles, each pairing a lookup id with a name translation key and
 * an entity texture path. Several roles reuse another role's key and texture: the four lost castle
 * roles mirror the four elite roles, the three shadow elites share one set, and the two Xiao Yao
 * roles match. In those cases id is the only field that tells them apart.
 */
package com.garlania.civ.entity;

/**
 * 第十章对话/演出共用的演员角色：角色 ID、翻译键与皮肤路径。
 */
public enum Chapter10ActorRole {
    HOST("host", "entity.incandescentveritycore.league_host", "textures/entity/npc/silver_owl_2.png"),
    STEEL("steel", "entity.incandescentveritycore.elite_four_steel", "textures/entity/npc/kestrel.png"),
    DRAGON("dragon", "entity.incandescentveritycore.elite_four_dragon", "textures/entity/npc/arcadia.png"),
    PSYCHIC("psychic", "entity.incandescentveritycore.elite_four_psychic", "textures/entity/npc/mirabel.png"),
    FLYING("flying", "entity.incandescentveritycore.elite_four_flying", "textures/entity/npc/dark_gym_leader.png"),
    LOST_CASTLE_STEEL("lost_castle_steel", "entity.incandescentveritycore.elite_four_steel", "textures/entity/npc/kestrel.png"),
    LOST_CASTLE_DRAGON("lost_castle_dragon", "entity.incandescentveritycore.elite_four_dragon", "textures/entity/npc/arcadia.png"),
    LOST_CASTLE_PSYCHIC("lost_castle_psychic", "entity.incandescentveritycore.elite_four_psychic", "textures/entity/npc/mirabel.png"),
    LOST_CASTLE_FLYING("lost_castle_flying", "entity.incandescentveritycore.elite_four_flying", "textures/entity/npc/dark_gym_leader.png"),
    OUTSKIRTS_XIAO("outskirts_xiao", "entity.incandescentveritycore.xiao_yao", "textures/entity/npc/xiao_yao.png"),
    SHADOW_ELITE_1("shadow_elite_1", "entity.incandescentveritycore.shadow_elite", "textures/entity/npc/merlin.png"),
    SHADOW_ELITE_2("shadow_elite_2", "entity.incandescentveritycore.shadow_elite", "textures/entity/npc/merlin.png"),
    SHADOW_ELITE_3("shadow_elite_3", "entity.incandescentveritycore.shadow_elite", "textures/entity/npc/merlin.png"),
    END_PROFESSOR("end_professor", "entity.incandescentveritycore.prof_ashford", "textures/entity/npc/prof_ashford.png"),
    END_XIAO("end_xiao", "entity.incandescentveritycore.xiao_yao", "textures/entity/npc/xiao_yao.png"),
    MERLIN("merlin", "entity.incandescentveritycore.merlin", "textures/entity/npc/merlin.png"),
    CHAMPION("champion", "entity.incandescentveritycore.champion_prof_ashford", "textures/entity/npc/prof_ashford_red_inside.png");

    private final String id;
    private final String translationKey;
    private final String texturePath;

    Chapter10ActorRole(String id, String translationKey, String texturePath) {
        this.id = id;
        this.translationKey = translationKey;
        this.texturePath = texturePath;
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

    /**
     * Linear match on id; an unknown id, or null (equals(null) is false), yields HOST rather than
     * throwing.
     */
    public static Chapter10ActorRole fromId(String roleId) {
        for (Chapter10ActorRole role : values()) {
            if (role.id.equals(roleId)) {
                return role;
            }
        }
        return HOST;
    }
}
