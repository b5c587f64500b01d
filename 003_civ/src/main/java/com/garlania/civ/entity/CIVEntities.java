/*
 * Registers the mod's entity types in a NeoForge deferred register under the namespace
 * incandescentveritycore and exposes each one as a static Supplier. Most entries are humanoid NPC
 * types built from a constructor reference with a 0.6 by 1.8 box. Two private helpers stamp out
 * families that share one class: the story actor types, and the merchant types, which differ only
 * by the kind baked into their factory. Three legendary scene types and one further scene type
 * build a configured Cobblemon Pokemon and wrap it in Cobblemon's own entity each time their
 * factory runs. The suppliers resolve only after ENTITY_TYPES has been registered on the mod event
 * bus and the entity registry event has fired; calling get() earlier fails.
 */
package com.garlania.civ.entity;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.entity.merchant.CIVMerchantKind;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds registry objects only and is never instantiated for state; all state is in the static
 * fields, which are set up in textual order during class initialization.
 */
public class CIVEntities {
    /**
     * Must stay the first static field. Every initializer below calls register on it, and Java
     * runs static initializers top to bottom, so moving it lower would leave it null when the
     * first register call runs. Each path registered here becomes incandescentveritycore:<path>,
     * and the deferred register rejects a second registration of the same path.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "incandescentveritycore");

    /**
     * Most entries follow this pattern. The lambda is deferred until the registry event, the
     * constructor reference serves as the entity factory, and the string given to build is the
     * same as the registry path. That path is also the id written into saved chunks, so renaming
     * it makes previously saved entities of this type unknown on load, and they are not restored.
     */
    public static final Supplier<EntityType<ProfGarlania1Entity>> PROF_GARLANIA_1_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_garlania_1", () ->
            EntityType.Builder.of(ProfGarlania1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_garlania_1"));
    public static final Supplier<EntityType<ProfGarlania2Entity>> PROF_GARLANIA_2_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_garlania_2", () ->
            EntityType.Builder.of(ProfGarlania2Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_garlania_2"));
    public static final Supplier<EntityType<ProfGarlania3Entity>> PROF_GARLANIA_3_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_garlania_3", () ->
            EntityType.Builder.of(ProfGarlania3Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_garlania_3"));
    public static final Supplier<EntityType<ProfGarlania4Entity>> PROF_GARLANIA_4_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_garlania_4", () ->
            EntityType.Builder.of(ProfGarlania4Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_garlania_4"));
    public static final Supplier<EntityType<ProfGarlania5Entity>> PROF_GARLANIA_5_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_garlania_5", () ->
            EntityType.Builder.of(ProfGarlania5Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_garlania_5"));
    public static final Supplier<EntityType<ProfGarlania6Entity>> PROF_GARLANIA_6_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_garlania_6", () ->
            EntityType.Builder.of(ProfGarlania6Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_garlania_6"));

    /**
     * Each assistant type keeps its own subclass and registry entry. Adding another means keeping
     * the field, the registry path and the build name in step.
     */
    public static final Supplier<EntityType<ProfAssistant1Entity>> PROF_ASSISTANT_1_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_assistant_1", () ->
            EntityType.Builder.of(ProfAssistant1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_assistant_1"));
    public static final Supplier<EntityType<ProfAssistant2Entity>> PROF_ASSISTANT_2_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_assistant_2", () ->
            EntityType.Builder.of(ProfAssistant2Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_assistant_2"));
    public static final Supplier<EntityType<ProfAssistant3Entity>> PROF_ASSISTANT_3_RESEARCH_INSTITUTE = ENTITY_TYPES.register("prof_assistant_3", () ->
            EntityType.Builder.of(ProfAssistant3Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_assistant_3"));

    /**
     * The numbered entries are separate types with separate subclasses, not variants of one type,
     * so each number has its own saved id.
     */
    public static final Supplier<EntityType<XiaoYao1Entity>> XIAO_YAO_1_RESEARCH_INSTITUTE = ENTITY_TYPES.register("xiao_yao_1", () ->
            EntityType.Builder.of(XiaoYao1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_1"));
    public static final Supplier<EntityType<XiaoYao2Entity>> XIAO_YAO_2_RESEARCH_INSTITUTE = ENTITY_TYPES.register("xiao_yao_2", () ->
            EntityType.Builder.of(XiaoYao2Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_2"));
    public static final Supplier<EntityType<XiaoYao4Entity>> XIAO_YAO_4_RESEARCH_INSTITUTE = ENTITY_TYPES.register("xiao_yao_4", () ->
            EntityType.Builder.of(XiaoYao4Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_4"));

    public static final Supplier<EntityType<NurseJoy1Entity>> NURSE_JOY_1_LAPILAZ_CITY = ENTITY_TYPES.register("nurse_joy_1", () ->
            EntityType.Builder.of(NurseJoy1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("nurse_joy_1"));
    public static final Supplier<EntityType<XiaoYao5Entity>> XIAO_YAO_5_LAPILAZ_CITY = ENTITY_TYPES.register("xiao_yao_5", () ->
            EntityType.Builder.of(XiaoYao5Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_5"));
    public static final Supplier<EntityType<XiaoYao7Entity>> XIAO_YAO_7_LAPILAZ_CITY = ENTITY_TYPES.register("xiao_yao_7", () ->
            EntityType.Builder.of(XiaoYao7Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_7"));
    public static final Supplier<EntityType<ShadowGrunt2Entity>> SHADOW_GRUNT_2_LAPILAZ_CITY = ENTITY_TYPES.register("shadow_grunt_2", () ->
            EntityType.Builder.of(ShadowGrunt2Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("shadow_grunt_2"));

    /**
     * The gym guide types use the same player-sized 0.6 by 1.8 box except for the ground guide two
     * entries down.
     */
    public static final Supplier<EntityType<RockGymGuide1Entity>> ROCK_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("rock_gym_guide_1", () ->
            EntityType.Builder.of(RockGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("rock_gym_guide_1"));
    public static final Supplier<EntityType<GrassGymGuide1Entity>> GRASS_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("grass_gym_guide_1", () ->
            EntityType.Builder.of(GrassGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("grass_gym_guide_1"));
    public static final Supplier<EntityType<GhostGymGuide1Entity>> GHOST_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("ghost_gym_guide_1", () ->
            EntityType.Builder.of(GhostGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("ghost_gym_guide_1"));
    public static final Supplier<EntityType<IceGymGuide1Entity>> ICE_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("ice_gym_guide_1", () ->
            EntityType.Builder.of(IceGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("ice_gym_guide_1"));
    /**
     * This is the only humanoid entry with a height of 1.2 instead of 1.8, so its collision and
     * interaction box is two thirds the usual height while keeping the 0.6 width.
     */
    public static final Supplier<EntityType<GroundGymGuide1Entity>> GROUND_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("ground_gym_guide_1", () ->
            EntityType.Builder.of(GroundGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.2F).build("ground_gym_guide_1"));
    public static final Supplier<EntityType<FireGymGuide1Entity>> FIRE_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("fire_gym_guide_1", () ->
            EntityType.Builder.of(FireGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("fire_gym_guide_1"));

    public static final Supplier<EntityType<XiaoYao8Entity>> XIAO_YAO_8_LAPILAZ_CITY = ENTITY_TYPES.register("xiao_yao_8", () ->
            EntityType.Builder.of(XiaoYao8Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_8"));
    /**
     * The field name and the registry path differ in shape here. The path carries the longer
     * suffix, and that longer string is what saved data and commands refer to, not the field name.
     */
    public static final Supplier<EntityType<XiaoYao9Entity>> XIAO_YAO_9_FINAL_ISLAND = ENTITY_TYPES.register("xiao_yao_9_ground_gym_final_island", () ->
            EntityType.Builder.of(XiaoYao9Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_9_ground_gym_final_island"));
    public static final Supplier<EntityType<XiaoYao10Entity>> XIAO_YAO_10_RESEARCH_INSTITUTE = ENTITY_TYPES.register("xiao_yao_10", () ->
            EntityType.Builder.of(XiaoYao10Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_10"));
    public static final Supplier<EntityType<XiaoYao11DarkGymEntity>> XIAO_YAO_11_DARK_GYM_NETHER = ENTITY_TYPES.register("xiao_yao_11_dark_gym_nether", () ->
            EntityType.Builder.of(XiaoYao11DarkGymEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_11_dark_gym_nether"));
    public static final Supplier<EntityType<ShadowGrunt3DarkGymEntity>> SHADOW_GRUNT_3_DARK_GYM_NETHER = ENTITY_TYPES.register("shadow_grunt_3_dark_gym_nether", () ->
            EntityType.Builder.of(ShadowGrunt3DarkGymEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("shadow_grunt_3_dark_gym_nether"));
    public static final Supplier<EntityType<DarkGymGuide1Entity>> DARK_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("dark_gym_guide_1", () ->
            EntityType.Builder.of(DarkGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("dark_gym_guide_1"));
    public static final Supplier<EntityType<ElectricGymGuide1Entity>> ELECTRIC_GYM_GUIDE_1_GYMS = ENTITY_TYPES.register("electric_gym_guide_1", () ->
            EntityType.Builder.of(ElectricGymGuide1Entity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("electric_gym_guide_1"));
    public static final Supplier<EntityType<XiaoYao12ElectricGymEntity>> XIAO_YAO_12_ELECTRIC_GYM_GUIDE_GYMS = ENTITY_TYPES.register("xiao_yao_12_electric_gym_guide_gyms", () ->
            EntityType.Builder.of(XiaoYao12ElectricGymEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_12_electric_gym_guide_gyms"));

    public static final Supplier<EntityType<WyrmsRestReceptionistEntity>> TRAINER_ASSOCIATION_RECEPTIONIST_WYRMS_REST = ENTITY_TYPES.register("trainer_association_receptionist_wyrms_rest", () ->
            EntityType.Builder.of(WyrmsRestReceptionistEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("trainer_association_receptionist_wyrms_rest"));
    public static final Supplier<EntityType<TrainerHomeReceptionistEntity>> TRAINER_HOME_RECEPTIONIST_LAPILAZ_CITY = ENTITY_TYPES.register("trainer_home_receptionist_lapilaz_city", () ->
            EntityType.Builder.of(TrainerHomeReceptionistEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("trainer_home_receptionist_lapilaz_city"));
    public static final Supplier<EntityType<ProfJingliEntity>> PROF_JINGLI_LAPILAZ_CITY = ENTITY_TYPES.register("prof_jingli", () ->
            EntityType.Builder.of(ProfJingliEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("prof_jingli"));

    /**
     * This generic dialogue actor still gets its own registry entry and subclass, separate from
     * the numbered NPC types above.
     */
    public static final Supplier<EntityType<StoryDialogueActorEntity>> STORY_DIALOGUE_ACTOR = ENTITY_TYPES.register("story_dialogue_actor", () ->
            EntityType.Builder.of(StoryDialogueActorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("story_dialogue_actor"));

    public static final Supplier<EntityType<XiaoYaoStoryDialogueActorEntity>> XIAO_YAO_STORY_DIALOGUE_ACTOR = ENTITY_TYPES.register("xiao_yao_story_dialogue_actor", () ->
            EntityType.Builder.of(XiaoYaoStoryDialogueActorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_story_dialogue_actor"));

    /**
     * The story actor types from here down share one class, LegendaryStoryActorEntity. They differ
     * only in registry id, so the registered type, compared against these suppliers, is what
     * distinguishes one from another.
     */
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_MEWTWO_PROFESSOR =
            registerLegendaryActor("legendary_mewtwo_professor");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_TERRA_MAXIE =
            registerLegendaryActor("legendary_terra_maxie");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_TERRA_MAGMA_GRUNT =
            registerLegendaryActor("legendary_terra_magma_grunt");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_MARINE_ARCHIE =
            registerLegendaryActor("legendary_marine_archie");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_MARINE_AQUA_GRUNT =
            registerLegendaryActor("legendary_marine_aqua_grunt");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_MARINE_MAXIE =
            registerLegendaryActor("legendary_marine_maxie");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_ARCHIE =
            registerLegendaryActor("legendary_lapilaz_archie");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_MAXIE =
            registerLegendaryActor("legendary_lapilaz_maxie");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_PROFESSOR =
            registerLegendaryActor("legendary_lapilaz_professor");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_XIAO_YAO =
            registerLegendaryActor("legendary_lapilaz_xiao_yao");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_ARCADIA =
            registerLegendaryActor("legendary_lapilaz_arcadia");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_HUANGMENG =
            registerLegendaryActor("legendary_lapilaz_huangmeng");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_PERARISU =
            registerLegendaryActor("legendary_lapilaz_perarisu");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_LAPILAZ_SANGBAI =
            registerLegendaryActor("legendary_lapilaz_sangbai");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_SKY_PILLAR_ARCADIA =
            registerLegendaryActor("legendary_sky_pillar_arcadia");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_SKY_PILLAR_DRACONID_1 =
            registerLegendaryActor("legendary_sky_pillar_draconid_1");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_SKY_PILLAR_DRACONID_2 =
            registerLegendaryActor("legendary_sky_pillar_draconid_2");
    public static final Supplier<EntityType<LegendaryStoryActorEntity>> LEGENDARY_SKY_PILLAR_DRACONID_3 =
            registerLegendaryActor("legendary_sky_pillar_draconid_3");

    /**
     * The three arguments are the Cobblemon species path, a forced aspect applied to the Pokemon,
     * and an entity tag. For example, this entry yields a level 70 cobblemon:groudon carrying
     * aspect civ_scene_legendary_terra_groudon and tag civ_legendary_terra_groudon.
     */
    public static final Supplier<EntityType<PokemonEntity>> LEGENDARY_TERRA_GROUDON =
            registerLegendaryScenePokemon("legendary_terra_groudon", "groudon",
                    "civ_scene_legendary_terra_groudon", "civ_legendary_terra_groudon");
    public static final Supplier<EntityType<PokemonEntity>> LEGENDARY_MARINE_KYOGRE =
            registerLegendaryScenePokemon("legendary_marine_kyogre", "kyogre",
                    "civ_scene_legendary_marine_kyogre", "civ_legendary_marine_kyogre");
    public static final Supplier<EntityType<PokemonEntity>> LEGENDARY_SKY_PILLAR_RAYQUAZA =
            registerLegendaryScenePokemon("legendary_sky_pillar_rayquaza", "rayquaza",
                    "civ_scene_legendary_sky_pillar_rayquaza", "civ_legendary_sky_pillar_rayquaza");

    /**
     * Registers one story actor type under id and reuses id as the build name, so the registry
     * path and the saved id stay identical; the returned supplier is what the static fields above
     * hold.
     */
    private static Supplier<EntityType<LegendaryStoryActorEntity>> registerLegendaryActor(String id) {
        return ENTITY_TYPES.register(id, () ->
                EntityType.Builder.of(LegendaryStoryActorEntity::new, MobCategory.MISC)
                        .sized(0.6F, 1.8F)
                        .build(id));
    }

    /**
     * Builds a frozen, non-battling display Pokemon type. speciesId is a bare path resolved in the
     * cobblemon namespace, sceneAspect is forced onto the Pokemon and synced to clients through
     * entity data, and sceneTag is added to the entity so it can be selected.
     */
    private static Supplier<EntityType<PokemonEntity>> registerLegendaryScenePokemon(String id, String speciesId,
                                                                                      String sceneAspect, String sceneTag) {
        // The factory ignores its type argument and runs on every creation of this entity type.
        // Each spawn, summon or load therefore builds a brand-new Pokemon rather than sharing one
        // across entities.
        return ENTITY_TYPES.register(id, () -> EntityType.Builder.<PokemonEntity>of((type, level) -> {
                    Pokemon pokemon = new Pokemon();
                    // The species lookup happens per creation against Cobblemon's species
                    // registry, so speciesId must be the bare path; for example, "rayquaza"
                    // becomes cobblemon:rayquaza.
                    pokemon.setSpecies(PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesId)));
                    // All three legendary scene types get a fixed level of 70, with shininess
                    // forced off so every copy looks the same.
                    pokemon.setLevel(70);
                    pokemon.setShiny(false);
                    // The forced aspect is added to the Pokemon before the entity exists, so it is
                    // already part of getAspects() when the aspects are copied into entity data a
                    // few steps later.
                    CobblemonPokemonUtils.addForcedAspect(pokemon, sceneAspect);

                    // Looks up Cobblemon's own pokemon entity type, not the type being registered
                    // here, and casts it unchecked. The created entity therefore reports and saves
                    // as cobblemon:pokemon, and the tag and the civ_species entry set below are
                    // what still mark it as one of these scene Pokemon. The lookup runs inside the
                    // factory, by which time registries are populated.
                    EntityType<PokemonEntity> pokemonType = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE
                            .get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
                    PokemonEntity entity = new PokemonEntity(level, pokemon, pokemonType);
                    entity.setPokemon(pokemon);
                    // Copies the Pokemon's current aspects, including the forced scene aspect,
                    // into the synced ASPECTS entry as an unmodifiable snapshot. Aspects added to
                    // the Pokemon later are not reflected by this copy.
                    entity.getEntityData().set(com.cobblemon.mod.common.entity.pokemon.PokemonEntity.Companion.getASPECTS(),
                            java.util.Set.copyOf(pokemon.getAspects()));
                    // With AI off, the entity runs no goals or navigation of its own.
                    entity.setNoAi(true);
                    // Replaces the entity's move control with a plain vanilla MoveControl built on
                    // this entity.
                    entity.setMoveControl(new net.minecraft.world.entity.ai.control.MoveControl(entity));
                    // noPhysics lets it overlap blocks without colliding, and with gravity off it
                    // holds whatever height it is placed at, so it can hang in the air within a
                    // scene.
                    entity.noPhysics = true;
                    entity.setNoGravity(true);
                    // Invulnerability and required persistence together keep it from being damaged
                    // or despawned by distance, so it stays until it is removed directly.
                    entity.setInvulnerable(true);
                    entity.setPersistenceRequired();
                    // Cobblemon's UNBATTLEABLE flag blocks battles with this entity, and
                    // HIDE_LABEL on the next line suppresses its name label.
                    entity.getEntityData().set(com.cobblemon.mod.common.entity.pokemon.PokemonEntity.Companion.getUNBATTLEABLE(), true);
                    entity.getEntityData().set(com.cobblemon.mod.common.entity.pokemon.PokemonEntity.Companion.getHIDE_LABEL(), true);
                    // The tag, e.g. civ_legendary_sky_pillar_rayquaza, lets selectors such as
                    // @e[tag=...] find this exact scene Pokemon even though its entity type is
                    // Cobblemon's generic one.
                    entity.addTag(sceneTag);
                    // Stores the full species id, e.g. cobblemon:kyogre, in the entity's
                    // persistent NBT, which is saved along with the tag.
                    entity.getPersistentData().putString("civ_species", "cobblemon:" + speciesId);
                    return entity;
                }, MobCategory.MISC)
                .sized(1.0F, 1.0F)
                .build(id));
    }

    public static final Supplier<EntityType<GymMinionDialogueActorEntity>> GYM_MINION_DIALOGUE_ACTOR = ENTITY_TYPES.register("gym_minion_dialogue_actor", () ->
            EntityType.Builder.of(GymMinionDialogueActorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("gym_minion_dialogue_actor"));

    public static final Supplier<EntityType<DailyShadowDialogueActorEntity>> DAILY_SHADOW_DIALOGUE_ACTOR = ENTITY_TYPES.register("daily_shadow_dialogue_actor", () ->
            EntityType.Builder.of(DailyShadowDialogueActorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("daily_shadow_dialogue_actor"));

    /**
     * This is the only entry in the register that uses MobCategory.MONSTER; all others use MISC.
     * MONSTER counts toward the hostile mob cap and is not a persistent category, unlike MISC.
     */
    public static final Supplier<EntityType<LostCastleShadowGruntEntity>> LOST_CASTLE_SHADOW_GRUNT = ENTITY_TYPES.register("lost_castle_shadow_grunt", () ->
            EntityType.Builder.of(LostCastleShadowGruntEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).build("lost_castle_shadow_grunt"));

    public static final Supplier<EntityType<LostCastleShadowEliteEntity>> LOST_CASTLE_SHADOW_ELITE = ENTITY_TYPES.register("lost_castle_shadow_elite", () ->
            EntityType.Builder.of(LostCastleShadowEliteEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("lost_castle_shadow_elite"));

    public static final Supplier<EntityType<LostCastleShadowSageEntity>> LOST_CASTLE_SHADOW_SAGE = ENTITY_TYPES.register("lost_castle_shadow_sage", () ->
            EntityType.Builder.of(LostCastleShadowSageEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("lost_castle_shadow_sage"));

    public static final Supplier<EntityType<Chapter10LeagueHostEntity>> CHAPTER_10_LEAGUE_HOST = ENTITY_TYPES.register("chapter_10_league_host", () ->
            EntityType.Builder.of(Chapter10LeagueHostEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_league_host"));

    public static final Supplier<EntityType<Chapter10SteelEliteEntity>> CHAPTER_10_STEEL_ELITE = ENTITY_TYPES.register("chapter_10_steel_elite", () ->
            EntityType.Builder.of(Chapter10SteelEliteEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_steel_elite"));

    public static final Supplier<EntityType<Chapter10DragonEliteEntity>> CHAPTER_10_DRAGON_ELITE = ENTITY_TYPES.register("chapter_10_dragon_elite", () ->
            EntityType.Builder.of(Chapter10DragonEliteEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_dragon_elite"));

    public static final Supplier<EntityType<Chapter10PsychicEliteEntity>> CHAPTER_10_PSYCHIC_ELITE = ENTITY_TYPES.register("chapter_10_psychic_elite", () ->
            EntityType.Builder.of(Chapter10PsychicEliteEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_psychic_elite"));

    public static final Supplier<EntityType<Chapter10FlyingEliteEntity>> CHAPTER_10_FLYING_ELITE = ENTITY_TYPES.register("chapter_10_flying_elite", () ->
            EntityType.Builder.of(Chapter10FlyingEliteEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_flying_elite"));

    public static final Supplier<EntityType<Chapter10LostCastleEliteEntity>> CHAPTER_10_LOST_CASTLE_ELITE = ENTITY_TYPES.register("chapter_10_lost_castle_elite", () ->
            EntityType.Builder.of(Chapter10LostCastleEliteEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_lost_castle_elite"));

    public static final Supplier<EntityType<Chapter10XiaoYaoEntity>> CHAPTER_10_XIAO_YAO = ENTITY_TYPES.register("chapter_10_xiao_yao", () ->
            EntityType.Builder.of(Chapter10XiaoYaoEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_xiao_yao"));

    public static final Supplier<EntityType<Chapter10ProfessorEntity>> CHAPTER_10_PROFESSOR = ENTITY_TYPES.register("chapter_10_professor", () ->
            EntityType.Builder.of(Chapter10ProfessorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_professor"));

    public static final Supplier<EntityType<Chapter10MerlinEntity>> CHAPTER_10_MERLIN = ENTITY_TYPES.register("chapter_10_merlin", () ->
            EntityType.Builder.of(Chapter10MerlinEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_merlin"));

    public static final Supplier<EntityType<Chapter10ShadowEliteEntity>> CHAPTER_10_SHADOW_ELITE = ENTITY_TYPES.register("chapter_10_shadow_elite", () ->
            EntityType.Builder.of(Chapter10ShadowEliteEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("chapter_10_shadow_elite"));

    /**
     * The entries from here to the merchants are ordinary NPC types using the standard pattern and
     * box.
     */
    public static final Supplier<EntityType<BlackMarketMerlinEntity>> BLACK_MARKET_MERLIN_LAPILAZ_CITY = ENTITY_TYPES.register("black_market_merlin", () ->
            EntityType.Builder.of(BlackMarketMerlinEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("black_market_merlin"));
    public static final Supplier<EntityType<XiaoYao14BlackMarketEntity>> XIAO_YAO_14_BLACK_MARKET_LAPILAZ_CITY = ENTITY_TYPES.register("xiao_yao_14_black_market_lapilaz_city", () ->
            EntityType.Builder.of(XiaoYao14BlackMarketEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xiao_yao_14_black_market_lapilaz_city"));
    public static final Supplier<EntityType<DaycareClerkEntity>> DAYCARE_CLERK_LAPILAZ_CITY = ENTITY_TYPES.register("daycare_clerk", () ->
            EntityType.Builder.of(DaycareClerkEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("daycare_clerk"));
    public static final Supplier<EntityType<MoveTutorEntity>> MOVE_TUTOR_LAPILAZ_CITY = ENTITY_TYPES.register("move_tutor", () ->
            EntityType.Builder.of(MoveTutorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("move_tutor"));

    public static final Supplier<EntityType<CIVDecorativeNPCEntity>> DECORATIVE_NPC = ENTITY_TYPES.register("decorative_npc", () ->
            EntityType.Builder.of(CIVDecorativeNPCEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("decorative_npc"));

    public static final Supplier<EntityType<BattleTowerEmployeeEntity>> BATTLE_TOWER_EMPLOYEE_LAPILAZ_CITY = ENTITY_TYPES.register("battle_tower_employee", () ->
            EntityType.Builder.of(BattleTowerEmployeeEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("battle_tower_employee"));
    /** 研究所 · 训练模拟器教授 */
    public static final Supplier<EntityType<TrainingSimulatorProfessorEntity>> TRAINING_SIMULATOR_PROFESSOR_RESEARCH_INSTITUTE =
            ENTITY_TYPES.register("training_simulator_professor", () ->
                    EntityType.Builder.of(TrainingSimulatorProfessorEntity::new, MobCategory.MISC)
                            .sized(0.6F, 1.8F).build("training_simulator_professor"));

    /** 游商 */
    public static final Supplier<EntityType<CIVMerchantEntity>> MEDICINE_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.MEDICINE);
    /**
     * The merchant types go through registerMerchant, which derives each registry id from the
     * kind, so these lines carry no explicit id string.
     */
    public static final Supplier<EntityType<CIVMerchantEntity>> POKE_BALL_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.POKE_BALL);
    public static final Supplier<EntityType<CIVMerchantEntity>> FOOD_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.FOOD);
    public static final Supplier<EntityType<CIVMerchantEntity>> POKEMON_FOOD_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.POKEMON_FOOD);
    public static final Supplier<EntityType<CIVMerchantEntity>> SMARTPHONE_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.SMARTPHONE);
    public static final Supplier<EntityType<CIVMerchantEntity>> EXPERIENCE_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.EXPERIENCE);
    public static final Supplier<EntityType<CIVMerchantEntity>> BLACK_MARKET_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.BLACK_MARKET);
    public static final Supplier<EntityType<CIVMerchantEntity>> SAFARI_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.SAFARI);
    public static final Supplier<EntityType<CIVMerchantEntity>> HOOPA_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.HOOPA);

    /**
     * Registers one merchant type per CIVMerchantKind. All of them share CIVMerchantEntity and a
     * 0.6 by 1.95 box, slightly taller than the 1.8 used for the other humanoids.
     */
    private static Supplier<EntityType<CIVMerchantEntity>> registerMerchant(CIVMerchantKind kind) {
        // The registry path is "merchant_" plus kind.id(); a kind whose id() returned "berry"
        // would register as merchant_berry. Two kinds with the same id() would collide, and the
        // second registration would be rejected.
        String id = "merchant_" + kind.id();
        // The kind is captured by the factory lambda, so every entity this type creates receives
        // it through the constructor. The explicit EntityFactory cast gives the three-argument
        // lambda its target type.
        return ENTITY_TYPES.register(id, () ->
                EntityType.Builder.of((EntityType.EntityFactory<CIVMerchantEntity>)
                        (EntityType<CIVMerchantEntity> type, Level level) -> new CIVMerchantEntity(type, level, kind),
                        MobCategory.MISC).sized(0.6F, 1.95F).build(id));
    }

    /** 游商 · 树果 */
    public static final Supplier<EntityType<CIVMerchantEntity>> BERRY_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.BERRY);
    /** 游商 · 铁匠 */
    public static final Supplier<EntityType<CIVMerchantEntity>> BLACKSMITH_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.BLACKSMITH);
    /**
     * This entry is declared after registerMerchant yet works the same way. A static method can be
     * called from any initializer; only the order of static fields matters.
     */
    public static final Supplier<EntityType<CIVMerchantEntity>> ARCADE_MERCHANT_LAPILAZ_CITY =
            registerMerchant(CIVMerchantKind.ARCADE);

    /** 传送锚点 */
    public static final Supplier<EntityType<TeleportAnchorEntity>> TELEPORT_ANCHOR =
            ENTITY_TYPES.register("teleport_anchor", () ->
                    EntityType.Builder.of((EntityType.EntityFactory<TeleportAnchorEntity>) TeleportAnchorEntity::new,
                            MobCategory.MISC).sized(1.2F, 2.3F).build("teleport_anchor"));

    /** 场景用临时实体 —— {@code Poochyena} 外观的宝可梦。 */
    public static final Supplier<EntityType<PokemonEntity>> SCENE_POOCHYENA =
            ENTITY_TYPES.register("scene_poochyena", () -> EntityType.Builder.<PokemonEntity>of((type, level) -> {
                // Unlike the legendary helper, this one-off scene type builds a level 5 Pokemon
                // with only the shared civ_scene aspect and adds no entity tag.
                Pokemon pokemon = new Pokemon();
                // Resolves cobblemon:poochyena through the species object's INSTANCE at creation
                // time, per spawn.
                pokemon.setSpecies(com.cobblemon.mod.common.api.pokemon.PokemonSpecies.INSTANCE
                        .getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "poochyena")));
                pokemon.setLevel(5);
                pokemon.setShiny(false);
                CobblemonPokemonUtils.addForcedAspect(pokemon, "civ_scene");

                // As in the legendary helper, the entity is built with Cobblemon's pokemon type
                // and saves as cobblemon:pokemon. The civ_scene_entity flag and the civ_species
                // entry below are its markers.
                EntityType<PokemonEntity> pokemonType = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE.get(
                        ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
                // Unlike the legendary factory, this factory does not copy aspects into the
                // entity's ASPECTS data and does not repeat setPokemon.
                PokemonEntity entity = new PokemonEntity(level, pokemon, pokemonType);
                // Only AI is disabled here. Physics, gravity and damage stay on, and no
                // unbattleable or hidden-label flag is set, so unlike the legendary scene Pokemon
                // it falls, collides and can be hurt.
                entity.setNoAi(true);
                entity.setMoveControl(new MoveControl(entity));
                entity.setPersistenceRequired();
                // Hides the nickname through NICKNAME_VISIBLE rather than the HIDE_LABEL flag used
                // by the legendary scene types.
                entity.getEntityData().set(PokemonEntity.Companion.getNICKNAME_VISIBLE(), false);
                // Marks it as a scene entity with a boolean in persistent NBT, the counterpart of
                // the tag that the legendary scene types carry.
                entity.getPersistentData().putBoolean("civ_scene_entity", true);
                // Stores the same kind of namespaced species string as the legendary helper, here
                // fixed to cobblemon:poochyena.
                entity.getPersistentData().putString("civ_species", "cobblemon:poochyena");
                return entity;
            }, MobCategory.MISC).sized(0.6F, 0.7F).build("scene_poochyena"));
}
