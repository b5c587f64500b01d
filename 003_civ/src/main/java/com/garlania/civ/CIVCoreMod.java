/*
 * Boots the mod under NeoForge: the constructor attaches deferred registers, config and event
 * listeners, and those listeners do the rest of the work once the loader fires them. ArcQuest
 * registration events supply the guides, the quest and dialogue content and the NPC entity
 * bindings, and common setup adds later cross-mod hooks on the main thread. Another listener gives
 * every custom living entity type its attributes, and the data-generation listener writes language
 * files and dimension registry entries. The pack-finder listener adds the packs bundled inside the
 * mod. It also adds every pack found under the game directory's global_packs folders, and external
 * packs whose names start with pathtolegends are wrapped so that the mod's own structure-data
 * files are layered over them.
 */
package com.garlania.civ;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.metacontent.cobblenav.CobblenavItems;
import com.mojang.logging.LogUtils;
import com.garlania.civ.block.CIVBlocks;
import com.garlania.civ.data.CIVAttachments;
import com.garlania.civ.datagen.lang.CIVENLangGenerator;
import com.garlania.civ.datagen.lang.CIVZHLangGenerator;
import com.garlania.civ.entity.AbstractLostCastleShadowEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.TeleportAnchorEntity;
import com.garlania.civ.events.PlayerEvents;
import com.garlania.civ.guide.CIVBasicControlGuides;
import com.garlania.civ.guide.CIVGameplayGuides;
import com.garlania.civ.guide.CIVGuideCatalog;
import com.garlania.civ.guide.CIVMegaShowdownGuides;
import com.garlania.civ.integration.CIVAccessoryRestrictions;
import com.garlania.civ.integration.cobblemonraiddens.CIVRaidDenWaypoints;
import com.garlania.civ.integration.rct.CIVRCTTrainerDialogue;
import com.garlania.civ.integration.respawningstructures.CIVStructureRespawnProtection;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.network.CIVPacketHandler;
import com.garlania.civ.quest.CIVQuestGroups;
import com.garlania.civ.quest.CIVQuestMarkerResolvers;
import com.garlania.civ.quest.TeleportAnchorDialogueSetup;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter1.CIVFirstBadgeSideQuestSetup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.decorative.CIVDefaultDialogueSetup;
import com.garlania.civ.quest.decorative.CIVLapilazDecorativeSetup;
import com.garlania.civ.quest.decorative.CIVLapilazServiceDialogueSetup;
import com.garlania.civ.quest.decorative.CIVNpcPokeballEasterEggSetup;
import com.garlania.civ.quest.decorative.CIVTrainerHomeInnDialogueSetup;
import com.garlania.civ.quest.decorative.CIVVillagerDialogueSetup;
import com.garlania.civ.quest.decorative.CIVXiaoYaoAttackEasterEggSetup;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.quest.sidequest.CIVArchaeologySideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVAutoBattleTutorialSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVBerryCollectorSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVCampfireCookingSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVFishingSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVHoopaDungeonSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVPastureSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVSafariZoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerGrowthQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTumblestoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVUltraBeastCollectionSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVWildEggSideQuestSetup;
import com.garlania.civ.worldgen.CIVBiomes;
import com.garlania.civ.worldgen.CIVDimensions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.waystones.api.event.WaystoneInitializedEvent;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.arcadia.arc_quest.api.event.registry.ArcQuestRegistrationEvent;
import org.arcadia.arc_quest.dialogue.runtime.NpcDialogueHandler;
import org.slf4j.Logger;

/**
 * Mod entry class found by the loader through this annotation; besides the constructor, only the
 * static logger, the static mod id and isDlcLoaded are used from outside, and every other method
 * is reached only through the listeners registered in the constructor.
 */
@Mod(CIVCoreMod.MOD_ID)
public class CIVCoreMod {
    /**
     * Namespace used for the bundled pack locations, for the mod id filter of the generated
     * datapack entries and for finding this mod's own file when overlaying pathtolegends packs.
     */
    public static final String MOD_ID = "incandescentveritycore";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The path predicate answers true for every path, so this validator refuses no entry found
     * while scanning the global pack folders.
     */
    private static final DirectoryValidator GLOBAL_PACK_VALIDATOR = new DirectoryValidator(path -> true);
    /**
     * Arguments are required, default position and fixed position: each global pack is always
     * enabled and placed at the top, but the pack screen may still move it.
     */
    private static final PackSelectionConfig GLOBAL_PACK_SELECTION = new PackSelectionConfig(true, Pack.Position.TOP, false);
    /**
     * Static so that isDlcLoaded can be called without an instance; it stays false until the
     * constructor has run and is not updated afterwards.
     */
    private static boolean dlcLoaded;

    // The constructor for the mod class is the first code that is run when your mod is loaded.
    // FML will recognize some parameter types like IEventBus or ModContainer and pass them in automatically.
    public CIVCoreMod(IEventBus modEventBus, ModContainer modContainer) {
        // Balm delivers this event through its own event system rather than the mod bus, so it is
        // hooked directly and does not depend on the listeners below.
        Balm.getEvents().onEvent(WaystoneInitializedEvent.class, PlayerEvents::onWaystoneInitialized);
        // The deferred registers must join the mod bus here, before the loader fires the registry
        // events; if one were added later, its entries would never be registered.
        CIVAttachments.ATTACHMENT_TYPES.register(modEventBus);
        CIVEntities.ENTITY_TYPES.register(modEventBus);
        CIVBlocks.BLOCKS.register(modEventBus);
        CIVItems.ITEMS.register(modEventBus);
        CIVItems.CREATIVE_TABS.register(modEventBus);
        CIVPacketHandler.register(modEventBus);
        // Each ArcQuest listener takes a different nested event type, and addListener picks the
        // event from the method's parameter, so the three methods fire independently of each
        // other.
        modEventBus.addListener(this::registerArcQuestContent);
        modEventBus.addListener(this::registerArcQuestGuides);
        modEventBus.addListener(this::registerArcQuestNpcBindings);
        // Registering the class instead of an instance means only its static subscriber methods
        // are hooked to the game event bus.
        NeoForge.EVENT_BUS.register(NpcDialogueHandler.class);

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::onAddPackFinders);
        modEventBus.addListener(this::registerEntityAttributes);
        modEventBus.addListener(this::modifyArcadeCoinComponents);
        modEventBus.addListener(this::gatherData);
        // Highest priority makes this run before this mod's own item registrations within the same
        // RegisterEvent, so the CobbleNav items object is loaded first.
        modEventBus.addListener(EventPriority.HIGHEST, this::preloadCobbleNavItems);

        // COMMON config: the spec's values are loaded by the loader later, so they cannot be read
        // at this point in the constructor.
        modContainer.registerConfig(ModConfig.Type.COMMON, CIVConfig.SPEC);

        // By the time mods are constructed the mod list is complete, so one check here is enough
        // for the whole session.
        dlcLoaded = ModList.get().isLoaded("cobbleeffortvr");
    }

    private void modifyArcadeCoinComponents(ModifyDefaultComponentsEvent event) {
        var arcadeCoin = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_coin"));
        // Changing the default components raises the arcade coin's stack limit to 99, the largest
        // count an item stack can be saved with, for every stack that does not set its own value.
        // The coin is looked up by its cobblemonminigames id when the event fires.
        event.modify(arcadeCoin, builder -> builder.set(DataComponents.MAX_STACK_SIZE, 99));
    }

    /**
     * The data run writes both language files, and the story dimensions' types and stems with
     * their biome.
     */
    private void gatherData(GatherDataEvent event) {
        PackOutput output = event.getGenerator().getPackOutput();
        // The two language providers run only when the data run includes client output, and the
        // datapack entries only when it includes server output.
        event.getGenerator().addProvider(event.includeClient(), new CIVENLangGenerator(output));
        event.getGenerator().addProvider(event.includeClient(), new CIVZHLangGenerator(output));
        // The builder bootstraps dimension types, the biome and level stems in that order, and the
        // mod id set limits the written entries to this mod's namespace, so no vanilla entries are
        // copied into the generated files.
        event.getGenerator().addProvider(event.includeServer(), new DatapackBuiltinEntriesProvider(output,
                event.getLookupProvider(), new RegistrySetBuilder()
                        .add(Registries.DIMENSION_TYPE, CIVDimensions::bootstrapType)
                        .add(Registries.BIOME, CIVBiomes::bootstrap)
                        .add(Registries.LEVEL_STEM, CIVDimensions::bootstrapStem),
                Set.of(MOD_ID)));
    }

    /**
     * Reports whether the mod with id cobbleeffortvr was present when this mod was constructed; it
     * returns false if asked before the constructor has run.
     */
    public static boolean isDlcLoaded() {
        return dlcLoaded;
    }

    /**
     * The guide catalog's groups are registered first, ahead of the three guide sets registered in
     * the same event.
     */
    private void registerArcQuestGuides(ArcQuestRegistrationEvent.Guide event) {
        CIVGuideCatalog.registerGroups(event);
        CIVGameplayGuides.register(event);
        CIVBasicControlGuides.register(event);
        CIVMegaShowdownGuides.register(event);
        LOGGER.info("[ArcQuest] Registered CIV gameplay and MegaShowdown guides through registration event");
    }

    /**
     * Marker resolvers and the gym minion setup come first, then the prologue and chapters in
     * story order, then the side quests, daily commissions and legendary quests, and finally the
     * dialogue-only setups; CIVQuestGroups is the only call here that is handed the event.
     */
    private void registerArcQuestContent(ArcQuestRegistrationEvent.Quest event) {
        CIVQuestMarkerResolvers.register();
        CIVGymMinionSetup.register();
        CIVPrologueSetup.register();
        CIVPrologueContinuationSetup.register();
        CIVChapter1Setup.register();
        CIVRockGymChapterSetup.register();
        CIVGrassGymChapterSetup.register();
        CIVGhostGymChapterSetup.register();
        CIVIceGymChapterSetup.register();
        CIVGroundGymChapterSetup.register();
        CIVFireGymChapterSetup.register();
        CIVDarkGymChapterSetup.register();
        CIVElectricGymChapterSetup.register();
        CIVEliteFourChapterSetup.register();
        CIVFirstBadgeSideQuestSetup.register();
        CIVCampfireCookingSideQuestSetup.register();
        CIVTumblestoneSideQuestSetup.register();
        CIVNurseRequestSideQuestSetup.register();
        CIVArchaeologySideQuestSetup.register();
        CIVBerryCollectorSideQuestSetup.register();
        CIVFishingSideQuestSetup.register();
        CIVSafariZoneSideQuestSetup.register();
        CIVFacilityAdventureQuestSetup.register();
        CIVWildEggSideQuestSetup.register();
        CIVAutoBattleTutorialSideQuestSetup.register();
        CIVTeraPowerSideQuestSetup.register();
        CIVHoopaDungeonSideQuestSetup.register();
        CIVUltraBeastCollectionSideQuestSetup.register();
        CIVPastureSideQuestSetup.register();
        CIVTrainerAssociationSideQuestSetup.register();
        CIVTrainerGrowthQuestSetup.register();
        CIVDailyCommissionSetup.register();
        CIVLegendaryQuestSetup.register();
        AbstractLostCastleShadowEntity.registerDialogues();
        CIVQuestGroups.register(event);
        CIVDefaultDialogueSetup.register();
        CIVVillagerDialogueSetup.register();
        CIVXiaoYaoAttackEasterEggSetup.register();
        CIVNpcPokeballEasterEggSetup.register();
        CIVLapilazServiceDialogueSetup.register();
        CIVTrainerHomeInnDialogueSetup.register();
        TeleportAnchorDialogueSetup.register();
        CIVRCTTrainerDialogue.register();
        CIVLapilazDecorativeSetup.registerAllDialogues();
        LOGGER.info("[ArcQuest] Registered CIV quest and dialogue content through registration event");
    }

    /**
     * Only the setups that own story NPCs take part here; two of them expose a singular
     * bindNpcEntity method and are called the same way.
     */
    private void registerArcQuestNpcBindings(ArcQuestRegistrationEvent.Npc event) {
        CIVPrologueSetup.bindNpcEntities();
        CIVPrologueContinuationSetup.bindNpcEntities();
        CIVChapter1Setup.bindNpcEntities();
        CIVRockGymChapterSetup.bindNpcEntities();
        CIVGrassGymChapterSetup.bindNpcEntities();
        CIVGhostGymChapterSetup.bindNpcEntities();
        CIVIceGymChapterSetup.bindNpcEntities();
        CIVGroundGymChapterSetup.bindNpcEntities();
        CIVFireGymChapterSetup.bindNpcEntities();
        CIVDarkGymChapterSetup.bindNpcEntities();
        CIVElectricGymChapterSetup.bindNpcEntities();
        CIVWildEggSideQuestSetup.bindNpcEntities();
        CIVCampfireCookingSideQuestSetup.bindNpcEntities();
        CIVTrainerAssociationSideQuestSetup.bindNpcEntities();
        CIVTeraPowerSideQuestSetup.bindNpcEntities();
        CIVFacilityAdventureQuestSetup.bindNpcEntities();
        CIVLapilazServiceDialogueSetup.bindNpcEntities();
        CIVTrainerHomeInnDialogueSetup.bindNpcEntity();
        TeleportAnchorDialogueSetup.bindNpcEntity();
        LOGGER.info("[ArcQuest] Bound CIV dialogue entities through NPC registration event");
    }

    /**
     * enqueueWork defers these registrations to the main thread after the parallel setup phase, so
     * they run in the listed order and not alongside other mods' setup.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // The literal text Player is what the MineChat dialogs receive as the name component.
            CIVMineChatDialogs.registerDialogs(Component.literal("Player"));
            PlayerEvents.registerCobblemonListeners();
            CIVAccessoryRestrictions.register();
            CIVRaidDenWaypoints.register();
            CIVStructureRespawnProtection.register();
        });
    }

    /**
     * RegisterEvent fires once for each registry, so the key check limits this to the item
     * registry's pass.
     */
    private void preloadCobbleNavItems(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.ITEM)) {
            // The returned item is discarded; reading the getter only makes the CobblenavItems
            // object load during the item registry event.
            CobblenavItems.INSTANCE.getPOKENAV();
        }
    }

    /**
     * Every living entity type registered by the mod needs an attribute supplier here; the
     * humanoid NPC types all get CIVNPCEntity's set, built again for each type.
     */
    private void registerEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_GARLANIA_2_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_GARLANIA_4_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_GARLANIA_5_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_ASSISTANT_1_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_ASSISTANT_2_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_ASSISTANT_3_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_1_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_2_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_5_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_7_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.SHADOW_GRUNT_2_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.ROCK_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.GRASS_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.GHOST_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.ICE_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.GROUND_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.FIRE_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.DARK_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.ELECTRIC_GYM_GUIDE_1_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_12_ELECTRIC_GYM_GUIDE_GYMS.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.TRAINER_ASSOCIATION_RECEPTIONIST_WYRMS_REST.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.TRAINER_HOME_RECEPTIONIST_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.PROF_JINGLI_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.STORY_DIALOGUE_ACTOR.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_STORY_DIALOGUE_ACTOR.get(), CIVNPCEntity.createAttributes().build());
        // The legendary story cast goes through a list and one loop, and each type still gets the
        // same CIVNPCEntity attributes as the explicit calls around it.
        java.util.List.of(
                CIVEntities.LEGENDARY_MEWTWO_PROFESSOR.get(),
                CIVEntities.LEGENDARY_TERRA_MAXIE.get(),
                CIVEntities.LEGENDARY_TERRA_MAGMA_GRUNT.get(),
                CIVEntities.LEGENDARY_MARINE_ARCHIE.get(),
                CIVEntities.LEGENDARY_MARINE_AQUA_GRUNT.get(),
                CIVEntities.LEGENDARY_MARINE_MAXIE.get(),
                CIVEntities.LEGENDARY_LAPILAZ_ARCHIE.get(),
                CIVEntities.LEGENDARY_LAPILAZ_MAXIE.get(),
                CIVEntities.LEGENDARY_LAPILAZ_PROFESSOR.get(),
                CIVEntities.LEGENDARY_LAPILAZ_XIAO_YAO.get(),
                CIVEntities.LEGENDARY_LAPILAZ_ARCADIA.get(),
                CIVEntities.LEGENDARY_LAPILAZ_HUANGMENG.get(),
                CIVEntities.LEGENDARY_LAPILAZ_PERARISU.get(),
                CIVEntities.LEGENDARY_LAPILAZ_SANGBAI.get(),
                CIVEntities.LEGENDARY_SKY_PILLAR_ARCADIA.get(),
                CIVEntities.LEGENDARY_SKY_PILLAR_DRACONID_1.get(),
                CIVEntities.LEGENDARY_SKY_PILLAR_DRACONID_2.get(),
                CIVEntities.LEGENDARY_SKY_PILLAR_DRACONID_3.get()
        ).forEach(type -> event.put(type, CIVNPCEntity.createAttributes().build()));
        // Dialogue actors, the lost castle shadow types and the chapter 10 league cast below use
        // the same NPC attributes as the types above.
        event.put(CIVEntities.GYM_MINION_DIALOGUE_ACTOR.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.DAILY_SHADOW_DIALOGUE_ACTOR.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.LOST_CASTLE_SHADOW_GRUNT.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.LOST_CASTLE_SHADOW_ELITE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.LOST_CASTLE_SHADOW_SAGE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_LEAGUE_HOST.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_STEEL_ELITE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_DRAGON_ELITE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_PSYCHIC_ELITE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_FLYING_ELITE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_LOST_CASTLE_ELITE.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_XIAO_YAO.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_PROFESSOR.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_MERLIN.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.CHAPTER_10_SHADOW_ELITE.get(), CIVNPCEntity.createAttributes().build());
        // Black market and story NPCs continue the same pattern: one put per entity type, each
        // with a freshly built copy of the NPC attribute set.
        event.put(CIVEntities.BLACK_MARKET_MERLIN_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.XIAO_YAO_14_BLACK_MARKET_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        // 暗系道馆小药
        event.put(CIVEntities.XIAO_YAO_11_DARK_GYM_NETHER.get(), CIVNPCEntity.createAttributes().build());
        // 暗系道馆影队成员
        event.put(CIVEntities.SHADOW_GRUNT_3_DARK_GYM_NETHER.get(), CIVNPCEntity.createAttributes().build());
        // Each new NPC entity type added to CIVEntities needs a matching line here, or the type
        // has no attributes registered for it.
        event.put(CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());

        // 最终岛屿 小药
        event.put(CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get(), CIVNPCEntity.createAttributes().build());
        // 研究所小药
        event.put(CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());
        // Lapilaz City Notable NPCs
        event.put(CIVEntities.DAYCARE_CLERK_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        // Move Tutor NPC
        event.put(CIVEntities.MOVE_TUTOR_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        // Decorative NPC
        event.put(CIVEntities.DECORATIVE_NPC.get(), CIVNPCEntity.createAttributes().build());

        // Battle Tower Employee
        event.put(CIVEntities.BATTLE_TOWER_EMPLOYEE_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        // Training Simulator Professor
        event.put(CIVEntities.TRAINING_SIMULATOR_PROFESSOR_RESEARCH_INSTITUTE.get(), CIVNPCEntity.createAttributes().build());

        // Merchant NPCs
        event.put(CIVEntities.MEDICINE_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        // The merchant types need nothing beyond the shared NPC attributes; their trading
        // behaviour is not affected by anything set here.
        event.put(CIVEntities.POKE_BALL_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.FOOD_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.POKEMON_FOOD_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.SMARTPHONE_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.EXPERIENCE_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.BLACK_MARKET_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.SAFARI_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.HOOPA_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.BERRY_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.BLACKSMITH_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());
        event.put(CIVEntities.ARCADE_MERCHANT_LAPILAZ_CITY.get(), CIVNPCEntity.createAttributes().build());

        // Teleport Anchor
        event.put(CIVEntities.TELEPORT_ANCHOR.get(), TeleportAnchorEntity.createAttributes().build());
        // Scene Pokemon (Poochyena)
        event.put(CIVEntities.SCENE_POOCHYENA.get(), PokemonEntity.Companion.createAttributes().build());
        // Legendary Scene Pokemon
        event.put(CIVEntities.LEGENDARY_TERRA_GROUDON.get(), PokemonEntity.Companion.createAttributes().build());
        // The legendary scene Pokémon, like the Poochyena, use the attribute set from Cobblemon's
        // PokemonEntity companion object rather than the NPC one.
        event.put(CIVEntities.LEGENDARY_MARINE_KYOGRE.get(), PokemonEntity.Companion.createAttributes().build());
        event.put(CIVEntities.LEGENDARY_SKY_PILLAR_RAYQUAZA.get(), PokemonEntity.Companion.createAttributes().build());

    }

    /**
     * Called once for each pack type; the external global packs are added first, then the branch
     * matching the event's type adds the packs bundled in the mod.
     */
    private void onAddPackFinders(AddPackFindersEvent event) {
        registerGlobalExternalPacks(event);

        // Every bundled pack is added as always active at the top of the list, so players cannot
        // switch it off and it is placed above lower-priority packs.
        if (event.getPackType() == PackType.CLIENT_RESOURCES) {
            event.addPackFinders(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "packs/i18n"),
                    PackType.CLIENT_RESOURCES,
                    Component.literal("Cobblemon: Incandescent Verity - Localization"),
                    PackSource.BUILT_IN,
                    true,
                    Pack.Position.TOP
            );
            // This message refers only to the i18n pack; the two packs that follow have their own
            // message after them.
            LOGGER.info("Registered i18n resource pack for Chinese localization");

            event.addPackFinders(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "packs/zh_translation"),
                    PackType.CLIENT_RESOURCES,
                    Component.literal("Cobblemon: Incandescent Verity - Mod Chinese Translations"),
                    PackSource.BUILT_IN,
                    true,
                    Pack.Position.TOP
            );
            // The assets override pack is added last of the three client packs.
            event.addPackFinders(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "packs/civ_assets"),
                    PackType.CLIENT_RESOURCES,
                    Component.literal("Cobblemon: Incandescent Verity - Assets Override"),
                    PackSource.BUILT_IN,
                    true,
                    Pack.Position.TOP
            );
            LOGGER.info("Registered required zh_translation resource pack");
        }

        // Both server data branches add packs found under this mod's packs folder by path, using
        // the same always-active, top-position settings.
        if (event.getPackType() == PackType.SERVER_DATA) {
            // In a development environment production is false, so only the production worldgen
            // pack is skipped there, while the shared pack still loads.
            if (FMLEnvironment.production) {
                event.addPackFinders(
                        ResourceLocation.fromNamespaceAndPath(MOD_ID, "packs/civ_structure_data_production"),
                        PackType.SERVER_DATA,
                        Component.literal("Cobblemon: Incandescent Verity - Worldgen Overrides Production Only"),
                        PackSource.BUILT_IN,
                        true,
                        Pack.Position.TOP
                );
                LOGGER.info("Registered required civ_structure_data_production worldgen override pack");
            }
            // Added on both development and production runs; the same folder is also the source
            // that overlayPathToLegendsFunctions layers over external pathtolegends packs.
            event.addPackFinders(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "packs/civ_structure_data_both"),
                    PackType.SERVER_DATA,
                    Component.literal("Cobblemon: Incandescent Verity - Worldgen Overrides"),
                    PackSource.BUILT_IN,
                    true,
                    Pack.Position.TOP
            );
            event.addPackFinders(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "packs/civ_data"),
                    PackType.SERVER_DATA,
                    Component.literal("Cobblemon: Incandescent Verity - Data Override"),
                    PackSource.BUILT_IN,
                    true,
                    Pack.Position.TOP
            );
            LOGGER.info("Registered required civ_structure_data_both worldgen override pack");
        }
    }

    /**
     * 额外扫描 GameDir 下的 global_packs 目录：
     * - datapacks: SERVER_DATA（自动启用）
     * - resourcepacks: CLIENT_RESOURCES（自动启用）
     * - both: 双侧都注册（自动启用），客户端跳过与 resourcepacks 中同名的包
     */
    private void registerGlobalExternalPacks(AddPackFindersEvent event) {
        // global_packs sits directly in the game directory and is shared by every world; its
        // datapacks, resourcepacks and both subfolders decide which sides a pack is offered on.
        Path globalPacks = FMLPaths.GAMEDIR.get().resolve("global_packs");
        var packType = event.getPackType();

        // Data loading reads datapacks and both with no exclusions, so a pack placed in both is
        // always offered as server data.
        if (packType == PackType.SERVER_DATA) {
            addGlobalPackDirectory(event, globalPacks.resolve("datapacks"), packType);
            addGlobalPackDirectory(event, globalPacks.resolve("both"), packType);
        } else if (packType == PackType.CLIENT_RESOURCES) {
            // Resource packs are added before the names are collected, because the names only
            // serve to filter the both folder on the client side.
            addGlobalPackDirectory(event, globalPacks.resolve("resourcepacks"), packType);

            // Names are lowercased so that duplicate matching ignores case; for example,
            // MyPack.zip in resourcepacks hides mypack.zip in both.
            Set<String> resourcePackNames = new HashSet<>();
            Path resourcepacks = globalPacks.resolve("resourcepacks");
            try {
                // If the folder does not exist the set stays empty and nothing from both is
                // filtered; addGlobalPackDirectory creates the folder later, when the repository
                // is scanned.
                if (Files.isDirectory(resourcepacks)) {
                    try (Stream<Path> paths = Files.list(resourcepacks)) {
                        paths.map(path -> path.getFileName().toString().toLowerCase(Locale.ROOT))
                                .forEach(resourcePackNames::add);
                    }
                }
            } catch (IOException exception) {
                // A listing failure is only logged; the names gathered so far are kept and the
                // both folder is still added with them.
                LOGGER.warn("Failed to enumerate global resourcepacks for duplicate filtering", exception);
            }

            // Packs in both that share a file name with a resource pack are skipped here, so the
            // client does not get two copies of the same pack.
            addGlobalPackDirectory(event, globalPacks.resolve("both"), packType, resourcePackNames);
        }
    }

    /**
     * Overload for folders that need no filtering: it passes an empty set, so no file name is ever
     * excluded.
     */
    private void addGlobalPackDirectory(AddPackFindersEvent event, Path directory, PackType packType) {
        addGlobalPackDirectory(event, directory, packType, Set.of());
    }

    /**
     * The repository source runs each time the pack repository is scanned, not when the event
     * fires, so folder creation, the exclusion check and metadata reading all happen again on
     * every reload.
     */
    private void addGlobalPackDirectory(AddPackFindersEvent event, Path directory, PackType packType, Set<String> excludedNames) {
        event.addRepositorySource(output -> {
            try {
                // Creating the folder, and global_packs with it, lets players find where to drop
                // packs even on a first start with none present.
                Files.createDirectories(directory);
                // discoverPacks calls the consumer once for each pack candidate it finds in the
                // folder, passing the path and a supplier for the pack's resources.
                FolderRepositorySource.discoverPacks(
                        directory,
                        GLOBAL_PACK_VALIDATOR,
                        (path, resources) -> {
                            String fileName = path.getFileName().toString();
                            // Exclusion is by the whole file name, extension included, so
                            // MyPack.zip does not hide a folder named MyPack.
                            if (excludedNames.contains(fileName.toLowerCase(Locale.ROOT))) {
                                LOGGER.info("Skipped duplicate global {} pack {} from both", packType, path.toAbsolutePath());
                                return;
                            }

                            // The id joins the subfolder and file name, e.g.
                            // global/both/MyPack.zip, so a pack loaded from both has the same id
                            // on the client and the server sides.
                            String packId = "global/" + directory.getFileName() + "/" + fileName;
                            // The prefix check ignores case, so a file such as
                            // PathToLegends_Data.zip is wrapped with the mod's overlay while any
                            // other name keeps its own resources unchanged.
                            Pack.ResourcesSupplier effectiveResources = fileName.toLowerCase(Locale.ROOT).startsWith("pathtolegends")
                                    ? overlayPathToLegendsFunctions(resources)
                                    : resources;
                            // The file name becomes the visible title, and the source is DEFAULT
                            // rather than BUILT_IN.
                            PackLocationInfo location = new PackLocationInfo(
                                    packId,
                                    Component.literal(fileName),
                                    PackSource.DEFAULT,
                                    Optional.empty()
                            );
                            // readMetaAndCreate returns null when the pack's metadata cannot be
                            // read, and such a candidate is dropped here without a log message.
                            Pack pack = Pack.readMetaAndCreate(location, effectiveResources, packType, GLOBAL_PACK_SELECTION);
                            if (pack != null) {
                                output.accept(pack);
                                LOGGER.info("Registered global {} pack at {}", packType, path.toAbsolutePath());
                            }
                        }
                );
            } catch (IOException exception) {
                // An I/O failure ends only this folder's scan; packs already handed to the output
                // stay registered.
                LOGGER.error("Failed to scan global {} packs in {}", packType, directory.toAbsolutePath(), exception);
            }
        });
    }

    /**
     * The override root is the packs/civ_structure_data_both folder inside this mod's own file;
     * orElseThrow cannot trip here, since the lookup uses this mod's own id while the mod is
     * loaded.
     */
    private Pack.ResourcesSupplier overlayPathToLegendsFunctions(Pack.ResourcesSupplier original) {
        Path overrideRoot = ModList.get()
                .getModContainerById(MOD_ID)
                .orElseThrow()
                .getModInfo()
                .getOwningFile()
                .getFile()
                .findResource("packs/civ_structure_data_both");

        // openPrimary hands back the external pack unchanged, so its metadata, description and
        // format checks come from the external pack alone.
        return new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) {
                return original.openPrimary(location);
            }

            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                // Both layers share the same location info, so the composite keeps the external
                // pack's id and title.
                PackResources pathToLegends = original.openFull(location, metadata);
                PackResources override = new PathPackResources(location, overrideRoot);
                // CompositePackResources checks its overlay list before the primary pack, so any
                // path present in civ_structure_data_both replaces the external pack's copy, while
                // every other path is still read from the external pack.
                return new CompositePackResources(pathToLegends, List.of(override));
            }
        };
    }

}
