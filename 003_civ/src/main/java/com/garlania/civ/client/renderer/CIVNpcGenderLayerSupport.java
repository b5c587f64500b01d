/*
 * Gives specific NPC types a female bust preset and keeps a matching EntityConfig in the gender
 * library's cache, keyed by entity UUID. prepare() runs on each render. It drops this class's
 * config when an entity has no preset, replaces the config when the preset differs, and advances
 * the physics at most once per entity tick. Entries of other config types are never removed here.
 */
package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.NurseJoy1Entity;
import com.garlania.civ.entity.ProfJingliEntity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.XiaoYaoNpc;
import com.wildfire.main.Gender;
import com.wildfire.main.entitydata.EntityConfig;

import java.util.UUID;

final class CIVNpcGenderLayerSupport {

    /**
     * Each constant pairs a bust size with a value passed to the cleavage update.
     */
    private enum Preset {
        A(0.20f, 0.00f),
        B(0.40f, 0.03f),
        C(0.60f, 0.03f),
        D(0.80f, 0.05f);

        private final float bustSize;
        private final float rotation;

        Preset(float bustSize, float rotation) {
            this.bustSize = bustSize;
            this.rotation = rotation;
        }
    }

    private static final class NpcConfig extends EntityConfig {

        private final Preset preset;
        /**
         * The sentinel makes the first call always run the physics step.
         */
        private int lastPhysicsTick = Integer.MIN_VALUE;

        private NpcConfig(UUID uuid, Preset preset) {
            super(uuid);
            this.preset = preset;
            // Gender and size are fixed by the preset when the config is built and never updated
            // afterwards. A preset change therefore needs a new config.
            this.gender = Gender.FEMALE;
            this.pBustSize = preset.bustSize;
            this.breasts.updateCleavage(preset.rotation);
        }

        // Runs the physics step at most once per entity tick.
        private void tickOnce(CIVNPCEntity entity) {
            if (this.lastPhysicsTick == entity.tickCount) {
                return;
            }
            this.lastPhysicsTick = entity.tickCount;
            this.tickBreastPhysics(entity);
        }
    }

    private CIVNpcGenderLayerSupport() {
    }

    static void prepare(CIVNPCEntity entity) {
        Preset preset = presetFor(entity);
        EntityConfig current = EntityConfig.ENTITY_CACHE.get(entity.getUUID());
        if (preset == null) {
            // Only configs of this class's own type are removed. The two-argument remove acts only
            // if the key still maps to that same object.
            if (current instanceof NpcConfig) {
                EntityConfig.ENTITY_CACHE.remove(entity.getUUID(), current);
            }
            return;
        }
        NpcConfig config;
        // Reusing the existing config keeps its physics state between frames. A new one is made
        // when there is no entry, the entry is of another type, or the preset differs.
        if (current instanceof NpcConfig npcConfig && npcConfig.preset == preset) {
            config = npcConfig;
        } else {
            config = new NpcConfig(entity.getUUID(), preset);
            EntityConfig.ENTITY_CACHE.put(entity.getUUID(), config);
        }
        // Several frames can render within one tick, and tickOnce makes all but the first skip the
        // physics step.
        config.tickOnce(entity);
    }

    /**
     * Checks run in order and the first match wins. An actor with a role that has no preset falls
     * through and gets null.
     */
    private static Preset presetFor(CIVNPCEntity entity) {
        if (entity instanceof XiaoYaoNpc) return Preset.B;
        if (entity instanceof NurseJoy1Entity) return Preset.D;
        if (entity instanceof ProfJingliEntity) return Preset.D;
        if (entity instanceof AbstractStoryDialogueActorEntity actor) {
            if (actor.getRole().isXiaoYao()) {
                return Preset.B;
            }
            if (actor.getRole() == StoryDialogueActorRole.ICE_LEADER
                    || actor.getRole() == StoryDialogueActorRole.DARK_LEADER) {
                return Preset.D;
            }
        }
        if (entity instanceof AbstractChapter10ActorEntity chapter10Actor) {
            return switch (chapter10Actor.getRole()) {
                case OUTSKIRTS_XIAO, END_XIAO -> Preset.B;
                case STEEL, FLYING -> Preset.D;
                default -> null;
            };
        }
        if (entity instanceof LegendaryStoryActorEntity legendaryActor) {
            return switch (legendaryActor.getRole()) {
                case LAPILAZ_XIAO_YAO -> Preset.B;
                case LAPILAZ_HUANGMENG, LAPILAZ_SANGBAI -> Preset.D;
                default -> null;
            };
        }
        return null;
    }
}
