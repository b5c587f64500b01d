/*
 * Exercises story behaviour through the same route the running game uses: entity renderers,
 * Cobblemon events, the NeoForge event bus, the dialogue session manager and the Jirachi dream
 * dimension's deployment. Each test sets up the player's flags, quests, inventory or world state,
 * drives that route, asserts the result and then restores what it changed. A helper captures
 * standard output so a test can check whether a message was printed. A shared helper checks client
 * rendering against a display flag.
 */
package com.garlania.example;

import static com.garlania.example.ClientFrames.drawnOnlyWhileFlagIsOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.HatchEggEvent;
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionTestedEvent;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;
import com.garlania.civ.entity.AbstractLostCastleShadowEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestCatalog;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.quest.sidequest.CIVSafariZoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVWildEggSideQuestSetup;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.civ.worldgen.CIVJirachiDreamDeployment;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/** Mended faults of the story, each through the path the host joins it by. */
class CIVMendsTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    private static String printed(Runnable action) {
        // The real System.out is kept and put back in finally, so standard output is restored even
        // when the action throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void professorRenderersFollowTheFlagsTheStoryWrites() {
        // Flags and entity types are matched by index, so both lists must stay the same length and
        // in the same order.
        List<BoolData> flags = List.of(CIVPlayerDataManager.displayProfGarlania1ResearchInstitute,
                CIVPlayerDataManager.displayProfGarlania2ResearchInstitute, CIVPlayerDataManager.displayProfGarlania3ResearchInstitute,
                CIVPlayerDataManager.displayProfGarlania4ResearchInstitute, CIVPlayerDataManager.displayProfGarlania5ResearchInstitute,
                CIVPlayerDataManager.displayProfGarlania6ResearchInstitute);
        List<Supplier<? extends EntityType<?>>> types = List.of(CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE,
                CIVEntities.PROF_GARLANIA_2_RESEARCH_INSTITUTE, CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE,
                CIVEntities.PROF_GARLANIA_4_RESEARCH_INSTITUTE, CIVEntities.PROF_GARLANIA_5_RESEARCH_INSTITUTE,
                CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE);
        for (int i = 0; i < flags.size(); i++) {
            BoolData flag = flags.get(i);
            boolean before = flag.get(dev);
            EntityType<?> type = types.get(i).get();
            // Raw types are used because the map's renderer factory is typed by wildcards; the
            // renderer comes from the host's registered provider with a default context.
            EntityRenderer renderer = host.renderers().getRenderers().get(type).create(new EntityRendererProvider.Context());
            // The professor is created in the player's level but never added, which is enough for
            // shouldRender to read the flag.
            Entity professor = type.create(dev.level());
            flag.put(dev, false);
            // The flag's key is the failure message, so a failing pair can be identified in the
            // loop.
            assertFalse(renderer.shouldRender(professor, new Frustum(), 0, 0, 0), flag.getKey());
            flag.put(dev, true);
            assertTrue(renderer.shouldRender(professor, new Frustum(), 0, 0, 0), flag.getKey());
            // Each flag is put back to its earlier value before moving on to the next pair.
            flag.put(dev, before);
        }
    }

    @Test
    void storyHiddenPokemonAreNotDrawn() {
        // The scene Poochyena is spawned two blocks east of the player and should be drawn only
        // while the first professor flag is on.
        PokemonEntity poochyena = CobblemonPokemonUtils.spawnScenePoochyena(dev.serverLevel(), dev.getX() + 2, dev.getY(), dev.getZ());
        drawnOnlyWhileFlagIsOn(host, dev, CIVPlayerDataManager.displayProfGarlania1ResearchInstitute, poochyena);
    }

    @Test
    void aPositiveEvolutionTestOfDevsPokemonIsAnnouncedOncePerSpecies() {
        String key = "evolutionMessagesShown";
        // The stored compound is copied so the finally block can restore exactly the earlier
        // entries.
        CompoundTag before = CIVPlayerDataManager.getCompoundData(dev, key).copy();
        Pokemon bulbasaur = Cobblemon.INSTANCE.getStorage().getParty(dev).get(0);
        // The entry key is the Pokémon's UUID and species id joined by "|", so the same Pokémon as
        // a new species counts as a new entry.
        String shown = bulbasaur.getUuid() + "|" + bulbasaur.getSpecies().getResourceIdentifier();
        String message = "can evolve. Press [";
        try {
            // A negative test result prints nothing and leaves no entry.
            assertFalse(printed(() -> CobblemonEvents.EVOLUTION_TESTED.post(new EvolutionTestedEvent(bulbasaur, false))).contains(message));
            assertFalse(CIVPlayerDataManager.getCompoundData(dev, key).getBoolean(shown));
            // A positive result prints the message and records the entry.
            assertTrue(printed(() -> CobblemonEvents.EVOLUTION_TESTED.post(new EvolutionTestedEvent(bulbasaur, true))).contains(message));
            assertTrue(CIVPlayerDataManager.getCompoundData(dev, key).getBoolean(shown));
            // A second positive result for the same Pokémon and species prints nothing, because
            // the entry is already set.
            assertFalse(printed(() -> CobblemonEvents.EVOLUTION_TESTED.post(new EvolutionTestedEvent(bulbasaur, true))).contains(message));
        } finally {
            CIVPlayerDataManager.putCompoundData(dev, key, before);
        }
    }

    @Test
    void aHatchedEggCompletesTheWildEggQuestsHatchPhase() {
        String quest = CIVWildEggSideQuestSetup.QUEST_ID;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        BoolData reward = CIVPlayerDataManager.receivedWildEggQuestReward;
        boolean rewardBefore = reward.get(dev);
        // The safari quest's completion is added for the test and removed later only if it was not
        // already there.
        boolean safariAdded = quests.getCompletedQuests().add(CIVSafariZoneSideQuestSetup.QUEST_ID);
        // Each slot is copied, so the snapshot stays unchanged while the quest reward changes the
        // live inventory.
        List<ItemStack> inventoryBefore = IntStream.range(0, dev.getInventory().getContainerSize())
                .mapToObj(i -> dev.getInventory().getItem(i).copy()).toList();
        reward.put(dev, false);
        try {
            // A hatch before the quest is accepted must not give the reward.
            CobblemonEvents.HATCH_EGG_POST.post(new HatchEggEvent.Post(dev));
            assertFalse(reward.get(dev), "no reward before the hatch phase");

            assertTrue(CIVWildEggSideQuestSetup.acceptAfterSafari(dev));
            assertTrue(QuestProgressHandler.forceCompletePhase(dev, quest, "talk_daycare_clerk"));
            // With the clerk phase done, the quest's dialogue switches to the reminder shown while
            // waiting for the hatch.
            assertEquals(CIVWildEggSideQuestSetup.REMINDER_DIALOGUE, CIVWildEggSideQuestSetup.getQuestDialogueId(dev));
            Item incubator = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblesafari", "incubator"));
            // Incubators are counted over every inventory slot, so the reward shows up whichever
            // slot it lands in.
            IntSupplier incubators = () -> IntStream.range(0, inventoryBefore.size())
                    .map(i -> dev.getInventory().getItem(i).is(incubator) ? dev.getInventory().getItem(i).getCount() : 0).sum();
            int incubatorsBefore = incubators.getAsInt();
            // The hatch now arrives during the hatch phase, so it completes the quest and sets the
            // reward flag.
            CobblemonEvents.HATCH_EGG_POST.post(new HatchEggEvent.Post(dev));
            assertTrue(reward.get(dev));
            assertTrue(quests.isQuestCompleted(quest));
            assertTrue(incubators.getAsInt() > incubatorsBefore, "the incubator arrives");
        } finally {
            QuestProgressHandler.abandonQuest(dev, quest);
            // The quest is both abandoned and taken out of the completed set, since the test
            // completed it.
            quests.getCompletedQuests().remove(quest);
            if (safariAdded) quests.getCompletedQuests().remove(CIVSafariZoneSideQuestSetup.QUEST_ID);
            reward.put(dev, rewardBefore);
            // The reward, the installed incubator, leaves Dev's inventory again.
            IntStream.range(0, inventoryBefore.size()).forEach(i -> dev.getInventory().setItem(i, inventoryBefore.get(i)));
        }
    }

    @Test
    void aTridentDevThrowsInsideTheOceanMonumentCallsManaphy() {
        ServerLevel level = dev.serverLevel();
        // The quest id is looked up from the catalog entry "chain_1"; orElseThrow fails the test
        // if the catalog has no such chain.
        String quest = CIVLegendaryQuestCatalog.chains().stream().filter(c -> c.id().equals("chain_1")).findFirst().orElseThrow().questId();
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        QuestRuntimeData runtime = new QuestRuntimeData(quest);
        // put returns any runtime already there, and the finally block puts it back or removes the
        // test's runtime.
        QuestRuntimeData questBefore = quests.getAllActiveQuests().put(quest, runtime);
        // The quest is moved straight to the phase in which a trident impact calls Manaphy.
        QuestProgressHandler.advanceToPhase(dev, quests, runtime, QuestRegistry.get(quest), "resolve_manaphy");
        ResourceKey<Structure> monument = ResourceKey.create(Registries.STRUCTURE,
                ResourceLocation.fromNamespaceAndPath("betteroceanmonuments", "ocean_monument"));
        // A structure start with bounds x 100 to 157, y 30 to 60 and z 100 to 157 makes the level
        // report an ocean monument there without generating one.
        level.structureManager().setStartForStructure(monument, new StructureStart(new BoundingBox(100, 30, 100, 157, 60, 157)));
        BoolData triggered = CIVPlayerDataManager.legendaryManaphyTridentTriggered;
        boolean triggeredBefore = triggered.get(dev);
        triggered.put(dev, false);
        // The trident is made without a shooter and then given the player as owner, so its impact
        // is credited to the player.
        ThrownTrident trident = new ThrownTrident(null, level);
        trident.setOwner(dev);
        // x and z of 90.5 are below the box's minimum of 100, so this point is outside; 120.5 is
        // inside on all three axes.
        Vec3 outside = new Vec3(90.5, 40, 90.5);
        Vec3 inside = new Vec3(120.5, 40, 120.5);
        AABB around = AABB.ofSize(inside, 2, 2, 2);
        try {
            NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(trident, new BlockHitResult(outside, BlockPos.containing(outside))));
            assertFalse(triggered.get(dev), "outside the monument");

            NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(trident, new BlockHitResult(inside, BlockPos.containing(inside))));
            assertTrue(triggered.get(dev));
            // A second impact inside must not call another Manaphy; the query below finds exactly
            // one.
            NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(trident, new BlockHitResult(inside, BlockPos.containing(inside))));
            List<PokemonEntity> manaphy = level.getEntitiesOfClass(PokemonEntity.class, around,
                    p -> p.getPersistentData().getBoolean("civ_legendary_manaphy"));
            assertEquals(1, manaphy.size(), "once per player");
            // The Manaphy carries the player's UUID under "civ_target_player" in its persistent
            // data.
            assertEquals(dev.getUUID(), manaphy.get(0).getPersistentData().getUUID("civ_target_player"));
        } finally {
            // Cleanup discards any Pokémon in the box, resets the structure start to INVALID_START
            // and restores the quest map and the flag.
            level.getEntitiesOfClass(PokemonEntity.class, around).forEach(Entity::discard);
            level.structureManager().setStartForStructure(monument, StructureStart.INVALID_START);
            if (questBefore != null) quests.getAllActiveQuests().put(quest, questBefore); else quests.getAllActiveQuests().remove(quest);
            triggered.put(dev, triggeredBefore);
        }
    }

    @Test
    void theDreamJirachiFacesTheArrival() {
        ServerLevel dream = host.server().getLevel(CIVDimensions.JIRACHI_DREAM_LEVEL_KEY);
        ResourceLocation island = ResourceLocation.fromNamespaceAndPath("mythical", "island_of_dreams");
        // getOrCreate registers the island's template so the deployment can find it; the finally
        // block removes it.
        dream.getStructureManager().getOrCreate(island);
        // The stand-in's template is empty and cannot be placed, so the island counts as placed already.
        CIVMainSavedData.get(dream).setJirachiDreamIslandPlaced();
        try {
            // The deployment returns the fixed arrival position as the spawn point.
            assertEquals(CIVJirachiDreamDeployment.ARRIVAL, CIVJirachiDreamDeployment.prepareAndFindSpawn(dream));
            PokemonEntity jirachi = dream.getEntitiesOfClass(PokemonEntity.class, new AABB(CIVJirachiDreamDeployment.JIRACHI_POS).inflate(1),
                    CIVJirachiDreamDeployment::isDreamJirachi).get(0);
            assertEquals(68.2, jirachi.getYRot(), 0.1);
            // In the game's convention a yaw θ faces the horizontal direction (-sin θ, cos θ). At
            // 68.2° that is about (-0.928, 0.371), and the test expects it to match the normalised
            // direction from Jirachi to the centre of the arrival block.
            double yaw = Math.toRadians(jirachi.getYRot());
            BlockPos arrival = CIVJirachiDreamDeployment.ARRIVAL;
            Vec3 toArrival = new Vec3(arrival.getX() + 0.5, 0, arrival.getZ() + 0.5).subtract(jirachi.position().multiply(1, 0, 1)).normalize();
            assertEquals(toArrival.x, -Math.sin(yaw), 1e-3);
            assertEquals(toArrival.z, Math.cos(yaw), 1e-3);
            // A saved dream Jirachi whose chunk's entities load after this one was spawned joins as
            // the game's entity loading adds it, and stays out.
            PokemonEntity saved = new PokemonEntity(dream, new Pokemon(), (EntityType<PokemonEntity>) jirachi.getType());
            saved.getPersistentData().putBoolean(CIVJirachiDreamDeployment.DREAM_JIRACHI_TAG, true);
            saved.setPos(jirachi.getX(), jirachi.getY(), jirachi.getZ());
            // addFreshEntity returns false, so a tagged dream Jirachi is refused once one already
            // exists.
            assertFalse(dream.addFreshEntity(saved));
            jirachi.discard();
        } finally {
            dream.getStructureManager().remove(island);
        }
    }

    @Test
    void aLostCastleShadowThatDespawnsMidChallengeLeavesDevFreeForTheNext() {
        ServerLevel level = dev.serverLevel();
        // Two separate shadow entities stand in for a challenge that ends early and the one after
        // it; the second is added only after the first is gone.
        AbstractLostCastleShadowEntity first = CIVEntities.LOST_CASTLE_SHADOW_GRUNT.get().create(level);
        AbstractLostCastleShadowEntity next = CIVEntities.LOST_CASTLE_SHADOW_GRUNT.get().create(level);
        first.setPos(dev.getX() + 1, dev.getY(), dev.getZ());
        next.setPos(dev.getX() + 1, dev.getY(), dev.getZ());
        level.addFreshEntity(first);
        DialogueSessionManager dialogues = DialogueSessionManager.INSTANCE;
        // Whether the intro dialogue was open is recorded so it can be restored; any open dialogue
        // is ended so the shadow's can start.
        boolean introOpen = dialogues.isInDialogue(dev);
        dialogues.endDialogue(dev);
        try {
            first.startDialogueWith(dev);
            // The player's session entity is the first shadow, which confirms the challenge
            // dialogue opened with it.
            assertSame(first, dialogues.getSession(dev).getEntity(), "the challenge opened");
            // The shadow is discarded mid-dialogue and the session is then ended, as happens when
            // it despawns.
            first.discard();
            dialogues.endDialogue(dev);
            level.addFreshEntity(next);
            // The next shadow must still be able to open a dialogue with the player.
            assertTrue(next.canDialogueWith(dev));
        } finally {
            next.discard();
            // The prologue dialogue is reopened only if it was open before the test.
            if (introOpen) CIVPrologueSetup.startPrologueDialogue(dev);
        }
    }
}
