/*
 * Client-only event handlers for the mod's visuals and quest UI. At startup they register a
 * player-shaped model layer and one renderer per custom entity type. Each client tick advances
 * overlay, waypoint and weather state, refreshes story visibility, and watches for the quest guide
 * list screen closing so it can send one reward-claim packet. Render events hide story-hidden
 * entities, a briefcase block outline and the quest marker layer during battle, then draw overlays
 * either over the HUD or above an open screen. Mouse events dismiss the guide reward overlay; the
 * only state carried between calls is the guideListWasOpen flag.
 */
package com.garlania.civ.client;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.client.briefcase.BriefcaseRenderVisibility;
import com.garlania.civ.client.cinematic.HallOfFameOverlay;
import com.garlania.civ.client.cinematic.InnSleepOverlay;
import com.garlania.civ.client.guide.GuideCompletionRewardOverlay;
import com.garlania.civ.client.levelcap.LevelCapUnlockBanner;
import com.garlania.civ.client.map.LapilazWaypointClient;
import com.garlania.civ.client.map.RaidDenWaypointClient;
import com.garlania.civ.client.minechat.CIVMineChatClient;
import com.garlania.civ.client.quest.AdventureQuestAcceptedOverlay;
import com.garlania.civ.client.quest.AutoQuestTrackingToast;
import com.garlania.civ.client.quest.LegendaryCrisisWeatherClient;
import com.garlania.civ.client.quest.LegendaryQuestScreen;
import com.garlania.civ.client.renderer.CIVDecorativeNPCRenderer;
import com.garlania.civ.client.renderer.CIVMerchantRenderer;
import com.garlania.civ.client.renderer.CIVNPCRenderer;
import com.garlania.civ.client.renderer.Chapter10ActorRenderer;
import com.garlania.civ.client.renderer.DaycareClerkRenderer;
import com.garlania.civ.client.renderer.GymMinionDialogueActorRenderer;
import com.garlania.civ.client.renderer.LegendaryStoryActorRenderer;
import com.garlania.civ.client.renderer.MoveTutorRenderer;
import com.garlania.civ.client.renderer.ScenePoochyenaRenderer;
import com.garlania.civ.client.renderer.StoryDialogueActorRenderer;
import com.garlania.civ.client.renderer.TeleportAnchorRenderer;
import com.garlania.civ.client.smartphone.CIVSmartphoneActions;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.network.ClaimGuideCompletionRewardsPacket;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.client.hud.guide.GuideListScreen;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "incandescentveritycore", value = Dist.CLIENT)
public class CIVClientEvents {
    /**
     * Compared by equals against each GUI layer's name in hideArcQuestMarkersDuringBattle, so it
     * has to match the namespace and path the quest library registers its marker layer under, or
     * that layer keeps drawing during battles.
     */
    private static final ResourceLocation ARC_QUEST_MARKER_LAYER = ResourceLocation.fromNamespaceAndPath("arc_quest", "quest_markers");
    /** 记录上一tick是否打开任务面板，从开变关时触发领取引导完成奖励 */
    private static boolean guideListWasOpen;
    /**
     * Public so the NPC renderers can bake their model from it; the mesh behind it is supplied in
     * registerLayerDefinitions, and baking a layer that was never registered there has no
     * definition to build from.
     */
    public static final ModelLayerLocation NPC_LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "npc"), "main");

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Setup listeners can run in parallel with other mods' setup, so these registrations are
        // deferred to the main thread through enqueueWork rather than run directly on the event
        // thread.
        event.enqueueWork(() -> {
            CIVSmartphoneActions.register();
            CIVMineChatClient.registerDialogs();
        });
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // createMesh's boolean selects the slim-arm player variant, and 64 by 64 is the modern
        // player skin layout, so every texture drawn through this layer must use that layout.
        event.registerLayerDefinition(NPC_LAYER, () -> LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each get() resolves a deferred registry holder, which is bound by the time renderers are
        // registered. CIVNPCRenderer is built from a texture path plus an optional second string;
        // the two-argument form further down omits that string, and one entry passes null with an
        // extra true flag.
        event.registerEntityRenderer(CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/prof_holt.png", "display_prof_quill_1"));
        event.registerEntityRenderer(CIVEntities.PROF_GARLANIA_2_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/prof_holt.png", "display_prof_quill_2"));
        event.registerEntityRenderer(CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/prof_holt.png", "display_prof_quill_3"));
        event.registerEntityRenderer(CIVEntities.PROF_GARLANIA_4_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/prof_holt.png", "display_prof_quill_4_research_institute"));
        event.registerEntityRenderer(CIVEntities.PROF_GARLANIA_5_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/prof_holt.png", "display_prof_quill_5_research_institute"));
        event.registerEntityRenderer(CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/prof_holt.png", "display_prof_quill_6_research_institute"));
        event.registerEntityRenderer(CIVEntities.PROF_ASSISTANT_1_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/prof_assistant_green.png", "display_prof_assistant_1_research_institute"));
        event.registerEntityRenderer(CIVEntities.PROF_ASSISTANT_2_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/prof_assistant_green.png", "display_prof_assistant_2_research_institute"));
        event.registerEntityRenderer(CIVEntities.PROF_ASSISTANT_3_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/prof_assistant_white.png", "display_prof_assistant_3_research_institute"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_1_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_1"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_2_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/xiao_yao_ditto.png", "display_xiao_yao_2"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_4"));
        event.registerEntityRenderer(CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/nurse_joy.png", "display_nurse_joy_1_lapilaz_city"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_5_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_5_lapilaz_city"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_7_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/xiao_yao.png", "display_xiao_yao_7_lapilaz_city"));
        event.registerEntityRenderer(CIVEntities.SHADOW_GRUNT_2_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/merlin.png", "display_shadow_grunt_2_lapilaz_city"));
        // The gym guide types below share a single skin and use the two-argument constructor,
        // without the extra string the earlier entries pass.
        event.registerEntityRenderer(CIVEntities.ROCK_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png"));
        event.registerEntityRenderer(CIVEntities.GRASS_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png"));
        event.registerEntityRenderer(CIVEntities.GHOST_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png"));
        event.registerEntityRenderer(CIVEntities.ICE_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png"));
        // Only this gym guide uses the four-argument constructor, with a null string and a true
        // flag; the other guides keep the two-argument defaults.
        event.registerEntityRenderer(CIVEntities.GROUND_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png", null, true));
        event.registerEntityRenderer(CIVEntities.FIRE_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_8_lapilaz_city"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_9_final_island"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_10_research_institute"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_11_DARK_GYM_NETHER.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_11_dark_gym_nether"));
        event.registerEntityRenderer(CIVEntities.SHADOW_GRUNT_3_DARK_GYM_NETHER.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/merlin.png", "display_shadow_grunt_3_dark_gym_nether"));
        event.registerEntityRenderer(CIVEntities.DARK_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png"));
        event.registerEntityRenderer(CIVEntities.ELECTRIC_GYM_GUIDE_1_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/gym_guide_skin.png"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_12_ELECTRIC_GYM_GUIDE_GYMS.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_xiao_yao_12_electric_gym_guide_gyms"));
        event.registerEntityRenderer(CIVEntities.TRAINER_ASSOCIATION_RECEPTIONIST_WYRMS_REST.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/trainer_association_receptionist.png"));
        event.registerEntityRenderer(CIVEntities.TRAINER_HOME_RECEPTIONIST_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/trainer_association_receptionist.png"));
        event.registerEntityRenderer(CIVEntities.PROF_JINGLI_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/prof_jingli.png"));
        // Several entity types can share one renderer constructor; each type still needs its own
        // registration call, since renderers are looked up per entity type.
        event.registerEntityRenderer(CIVEntities.STORY_DIALOGUE_ACTOR.get(), StoryDialogueActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_STORY_DIALOGUE_ACTOR.get(), StoryDialogueActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_MEWTWO_PROFESSOR.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_TERRA_MAXIE.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_TERRA_MAGMA_GRUNT.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_MARINE_ARCHIE.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_MARINE_AQUA_GRUNT.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_MARINE_MAXIE.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_ARCHIE.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_MAXIE.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_PROFESSOR.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_XIAO_YAO.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_ARCADIA.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_HUANGMENG.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_PERARISU.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_LAPILAZ_SANGBAI.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_SKY_PILLAR_ARCADIA.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_SKY_PILLAR_DRACONID_1.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_SKY_PILLAR_DRACONID_2.get(), LegendaryStoryActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_SKY_PILLAR_DRACONID_3.get(), LegendaryStoryActorRenderer::new);
        // These three legendary types are drawn through Cobblemon's Pokémon renderer instead of an
        // NPC renderer, so they render like ordinary Cobblemon Pokémon entities.
        event.registerEntityRenderer(CIVEntities.LEGENDARY_TERRA_GROUDON.get(), PokemonRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_MARINE_KYOGRE.get(), PokemonRenderer::new);
        event.registerEntityRenderer(CIVEntities.LEGENDARY_SKY_PILLAR_RAYQUAZA.get(), PokemonRenderer::new);
        event.registerEntityRenderer(CIVEntities.GYM_MINION_DIALOGUE_ACTOR.get(), GymMinionDialogueActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.DAILY_SHADOW_DIALOGUE_ACTOR.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/merlin.png"));
        event.registerEntityRenderer(CIVEntities.LOST_CASTLE_SHADOW_GRUNT.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/merlin.png"));
        event.registerEntityRenderer(CIVEntities.LOST_CASTLE_SHADOW_ELITE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/merlin.png"));
        event.registerEntityRenderer(CIVEntities.LOST_CASTLE_SHADOW_SAGE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/merlin.png"));
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_LEAGUE_HOST.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_STEEL_ELITE.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_DRAGON_ELITE.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_PSYCHIC_ELITE.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_FLYING_ELITE.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_LOST_CASTLE_ELITE.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_XIAO_YAO.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_PROFESSOR.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_MERLIN.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.CHAPTER_10_SHADOW_ELITE.get(), Chapter10ActorRenderer::new);
        event.registerEntityRenderer(CIVEntities.BLACK_MARKET_MERLIN_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/merlin.png"));
        event.registerEntityRenderer(CIVEntities.XIAO_YAO_14_BLACK_MARKET_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx,  "textures/entity/npc/xiao_yao.png", "display_black_market_xiao_yao_lapilaz_city"));
        event.registerEntityRenderer(CIVEntities.DAYCARE_CLERK_LAPILAZ_CITY.get(), DaycareClerkRenderer::new);
        event.registerEntityRenderer(CIVEntities.MOVE_TUTOR_LAPILAZ_CITY.get(), MoveTutorRenderer::new);
        event.registerEntityRenderer(CIVEntities.DECORATIVE_NPC.get(), CIVDecorativeNPCRenderer::new);
        // The only texture path here with an explicit namespace prefix; the others carry none and
        // are resolved by the renderer.
        event.registerEntityRenderer(CIVEntities.BATTLE_TOWER_EMPLOYEE_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx, "rctmod:textures/trainers/single/ace_trainer_dennis_03b0.png"));
        event.registerEntityRenderer(CIVEntities.TRAINING_SIMULATOR_PROFESSOR_RESEARCH_INSTITUTE.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/prof_holt.png", "display_training_simulator_professor"));
        // Every merchant type shares CIVMerchantRenderer, which takes no texture argument here;
        // the arcade merchant below is the exception and uses a plain NPC renderer with its own
        // skin.
        event.registerEntityRenderer(CIVEntities.MEDICINE_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.POKE_BALL_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.FOOD_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.POKEMON_FOOD_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.SMARTPHONE_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.EXPERIENCE_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.BLACK_MARKET_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.SAFARI_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.HOOPA_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.BERRY_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.BLACKSMITH_MERCHANT_LAPILAZ_CITY.get(), CIVMerchantRenderer::new);
        event.registerEntityRenderer(CIVEntities.ARCADE_MERCHANT_LAPILAZ_CITY.get(), ctx -> new CIVNPCRenderer<>(ctx, "textures/entity/npc/sabrina.png"));
        event.registerEntityRenderer(CIVEntities.TELEPORT_ANCHOR.get(), TeleportAnchorRenderer::new);
        event.registerEntityRenderer(CIVEntities.SCENE_POOCHYENA.get(), ScenePoochyenaRenderer::new);
    }

    /**
     * Thin public wrapper over ClientStoryEntityVisibility, whose state is recomputed every client
     * tick in onClientTick, so the answer reflects the last tick rather than the current frame.
     */
    public static boolean shouldHideEntity(Entity entity) {
        return ClientStoryEntityVisibility.shouldHide(entity);
    }

    /**
     * True only when the entity is one of the four NPC-like types in isDebugNpc and the
     * show-NPC-ids config option is on; onRenderNpcDebugName returns early for everything else.
     */
    public static boolean shouldForceRenderNpcDebug(Entity entity) {
        return isDebugNpc(entity) && CIVConfig.isShowNpcIdsEnabled();
    }

    /**
     * Replaces the name tag of debug NPCs. Example: a merchant of type mymod:shop with network id
     * 42 and ArcQuestNpcId "guide_a" shows "entityId=mymod:shop (#42)  npcId=guide_a" in yellow.
     * TriState.TRUE forces the tag to draw even where the default nameplate rule would hide it.
     */
    @SubscribeEvent
    public static void onRenderNpcDebugName(RenderNameTagEvent event) {
        Entity entity = event.getEntity();
        if (!shouldForceRenderNpcDebug(entity)) {
            return;
        }

        // The registry key of the type, not a display name, so two entities of the same type
        // differ only in the #id part.
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        StringBuilder label = new StringBuilder("entityId=").append(entityTypeId)
                .append(" (#").append(entity.getId()).append(')');
        String npcId = getNpcDebugId(entity);
        // A null or blank id leaves the label without the npcId part, so entities with no id still
        // show their type and network id.
        if (npcId != null && !npcId.isBlank()) {
            label.append("  npcId=").append(npcId);
        }

        event.setContent(Component.literal(label.toString()).withStyle(ChatFormatting.YELLOW));
        event.setCanRender(TriState.TRUE);
    }

    /**
     * Any one of the four types qualifies; the checks are independent, so their order doesn't
     * change the result.
     */
    private static boolean isDebugNpc(Entity entity) {
        return entity instanceof CIVNPCEntity
                || entity instanceof CIVMerchantEntity
                || entity instanceof NPCEntity
                || entity instanceof TrainerMob;
    }

    /**
     * Returns the first id found, in order: the ArcQuestNpcId persistent-data tag, then the
     * Cobblemon NPC class id, then the NPC's resource identifier, then the trainer id; null when
     * none applies.
     */
    private static String getNpcDebugId(Entity entity) {
        // getString yields an empty string when the key is absent, so the isBlank check covers
        // both a missing tag and one set to whitespace.
        String arcQuestNpcId = entity.getPersistentData().getString("ArcQuestNpcId");
        if (!arcQuestNpcId.isBlank()) {
            return arcQuestNpcId;
        }

        if (entity instanceof NPCEntity npc) {
            // Both getNpc() and its id are null-checked before calling toString, and a failure at
            // either step falls through to the resource identifier instead of throwing.
            if (npc.getNpc() != null && npc.getNpc().getId() != null) {
                return npc.getNpc().getId().toString();
            }
            if (npc.getResourceIdentifier() != null) {
                return npc.getResourceIdentifier().toString();
            }
        }

        if (entity instanceof TrainerMob trainer) {
            // Returned as-is, even when null or blank; onRenderNpcDebugName filters both cases
            // before appending.
            return trainer.getTrainerId();
        }

        return null;
    }

    /**
     * Same visibility lookup as shouldHideEntity, typed to Pokémon entities for use in
     * hideStoryPokemonAndTrainers.
     */
    public static boolean shouldHidePokemon(PokemonEntity entity) {
        return ClientStoryEntityVisibility.shouldHide(entity);
    }

    /**
     * Same visibility lookup, typed to Cobblemon NPC entities for use in
     * hideStoryPokemonAndTrainers.
     */
    public static boolean shouldHideTrainerNpc(NPCEntity entity) {
        return ClientStoryEntityVisibility.shouldHide(entity);
    }

    /**
     * Story-hidden Pokémon and trainer NPCs are not drawn.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideStoryPokemonAndTrainers(RenderLivingEvent.Pre<?, ?> event) {
        // Since && binds tighter than ||, this reads as (Pokémon and hidden) or (NPC and hidden);
        // each pattern variable is only used inside its own half. HIGHEST priority cancels the
        // render before lower-priority listeners draw anything for the entity.
        if (event.getEntity() instanceof PokemonEntity pokemon && shouldHidePokemon(pokemon)
                || event.getEntity() instanceof NPCEntity npc && shouldHideTrainerNpc(npc)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // The event's level is a LevelAccessor; only actual Level instances are forwarded to the
        // waypoint client, together with the chunk.
        if (event.getLevel() instanceof Level level) {
            RaidDenWaypointClient.onChunkLoaded(level, event.getChunk());
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Mirrors onChunkLoad with the same Level filter, so each forwarded load has a matching
        // unload for the same kind of level.
        if (event.getLevel() instanceof Level level) {
            RaidDenWaypointClient.onChunkUnloaded(level, event.getChunk());
        }
    }

    @SubscribeEvent
    public static void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops all raid den waypoint state on logout so entries from one world or server don't
        // show up in the next.
        RaidDenWaypointClient.clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // These six ticks run before the null-player check, so they keep advancing on ticks with
        // no world loaded; each callee handles that case itself.
        LapilazWaypointClient.tick();
        RaidDenWaypointClient.tick();
        HallOfFameOverlay.tick();
        InnSleepOverlay.tick();
        LegendaryQuestScreen.tickPendingOpen();
        LegendaryCrisisWeatherClient.tick();
        Minecraft minecraft = Minecraft.getInstance();
        // Visibility is refreshed every tick with the current level and player, which may both be
        // null here; the hide checks in the render events read the result of this call.
        ClientStoryEntityVisibility.refresh(minecraft.level, minecraft.player);
        // No player means no world is loaded: transient overlays and battle actor visibility are
        // cleared, and the flag is reset so no claim can fire before a new world starts.
        if (minecraft.player == null) {
            guideListWasOpen = false;
            GuideCompletionRewardOverlay.clear();
            LevelCapUnlockBanner.clear();
            AdventureQuestAcceptedOverlay.clear();
            StoryTrainerUtils.clearClientBattleActorVisibility();
            return;
        }
        // Edge detection on the open screen. Example: on one tick the screen is a GuideListScreen,
        // so the flag becomes true; on the next it is null, so exactly one claim packet is sent
        // and the flag drops to false, which stops repeats. Swapping the guide list for any other
        // screen also counts as a close.
        boolean guideListOpen = minecraft.screen instanceof GuideListScreen;
        // The connection check skips sending when there is no server connection to carry the
        // packet.
        if (guideListWasOpen && !guideListOpen && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new ClaimGuideCompletionRewardsPacket());
        }
        guideListWasOpen = guideListOpen;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideSelectedBriefcaseHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The level check guards getBlockState; the block state and position of the targeted block
        // are handed to BriefcaseRenderVisibility, which decides whether the outline is hidden.
        if (minecraft.level != null && BriefcaseRenderVisibility.shouldHide(
                minecraft.level.getBlockState(event.getTarget().getBlockPos()),
                event.getTarget().getBlockPos())) {
            event.setCanceled(true);
        }
    }

    // 战斗界面打开时取消 Arc Quest 的任务标记 GUI layer
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideArcQuestMarkersDuringBattle(RenderGuiLayerEvent.Pre event) {
        // Only the quest marker layer is cancelled, and only while a Cobblemon battle screen is
        // open; every other layer and screen is left alone.
        if (ARC_QUEST_MARKER_LAYER.equals(event.getName())
                && Minecraft.getInstance().screen instanceof BattleGUI) {
            event.setCanceled(true);
        }
    }

    /**
     * While the hall-of-fame overlay is active and no screen is open, the whole HUD pass is
     * cancelled and the overlay drawn alone; the level-cap banner and quest-accepted overlay are
     * drawn here too so they stay visible while the HUD is suppressed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void renderHallOfFameWithoutHud(RenderGuiEvent.Pre event) {
        // With a screen open this returns without cancelling; renderGuideRewardAboveScreen draws
        // the overlay above that screen instead.
        if (!HallOfFameOverlay.isActive() || Minecraft.getInstance().screen != null) {
            return;
        }
        event.setCanceled(true);
        GuiGraphics graphics = event.getGuiGraphics();
        HallOfFameOverlay.render(
                graphics,
                graphics.guiWidth(),
                graphics.guiHeight(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
        LevelCapUnlockBanner.render(graphics, graphics.guiWidth(), graphics.guiHeight());
        AdventureQuestAcceptedOverlay.render(graphics, graphics.guiWidth(), graphics.guiHeight());
    }

    // 没有打开任何 screen 时，在 HUD 之上绘制各个覆盖层
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderGuideRewardWithoutScreen(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With a screen open, the overlays are drawn by renderGuideRewardAboveScreen instead,
        // which keeps each overlay from being drawn twice in one frame.
        if (minecraft.screen != null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        if (GuideCompletionRewardOverlay.isActive()) {
            GuideCompletionRewardOverlay.render(graphics, graphics.guiWidth(), graphics.guiHeight());
        }
        if (AutoQuestTrackingToast.isActive()) {
            AutoQuestTrackingToast.render(graphics, graphics.guiWidth(), graphics.guiHeight());
        }
        if (HallOfFameOverlay.isActive()) {
            HallOfFameOverlay.render(
                    graphics,
                    graphics.guiWidth(),
                    graphics.guiHeight(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
        // Unlike the three overlays above, the sleep overlay and the two after it are called with
        // no isActive check.
        InnSleepOverlay.render(
                graphics,
                graphics.guiWidth(),
                graphics.guiHeight(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Same order of calls as in renderHallOfFameWithoutHud, so the banner and quest overlay
        // stack the same way whether or not the HUD is suppressed.
        LevelCapUnlockBanner.render(graphics, graphics.guiWidth(), graphics.guiHeight());
        AdventureQuestAcceptedOverlay.render(graphics, graphics.guiWidth(), graphics.guiHeight());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderGuideRewardAboveScreen(ScreenEvent.Render.Post event) {
        if (GuideCompletionRewardOverlay.isActive()) {
            GuideCompletionRewardOverlay.render(event.getGuiGraphics(), event.getScreen().width, event.getScreen().height);
        }
        if (AutoQuestTrackingToast.isActive()) {
            AutoQuestTrackingToast.render(event.getGuiGraphics(), event.getScreen().width, event.getScreen().height);
        }
        if (HallOfFameOverlay.isActive()) {
            HallOfFameOverlay.render(event.getGuiGraphics(), event.getScreen().width, event.getScreen().height, event.getPartialTick());
        }
        InnSleepOverlay.render(
                event.getGuiGraphics(),
                event.getScreen().width,
                event.getScreen().height,
                event.getPartialTick());
        LevelCapUnlockBanner.render(event.getGuiGraphics(), event.getScreen().width, event.getScreen().height);
        AdventureQuestAcceptedOverlay.render(event.getGuiGraphics(), event.getScreen().width, event.getScreen().height);
    }

    /**
     * Any mouse press on any screen asks the reward overlay to dismiss, with no isActive check.
     * The event is not cancelled, so the click still reaches the screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void clickGuideRewardAboveScreen(ScreenEvent.MouseButtonPressed.Pre event) {
        GuideCompletionRewardOverlay.requestDismiss();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void clickGuideRewardWithoutScreen(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen == null
                && event.getAction() == GLFW.GLFW_PRESS
                && GuideCompletionRewardOverlay.isActive()) {
            GuideCompletionRewardOverlay.requestDismiss();
        }
    }
}
