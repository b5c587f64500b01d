/*
 * Checks what the client shows after the server ticks: its copies of story NPCs, the turning of
 * the local player's view by story camera focus, Quark's wave on a nurse, the Hall of Fame overlay
 * taking the HUD, and the ray trace callback the mod gives Jade. inLevelAt moves Dev to a spot and
 * sets the client player's yaw and pitch to zero (facing south, level). It ticks once so the
 * client catches up, and restores both in finally. inThePrologueAt nests inside it to set a quest
 * phase, then ends the dialogue and restores quest data and kept state. Entities are looked up in
 * the client level by server id, so the assertions compare client copies, not server entities.
 */
package com.garlania.example;

import static com.garlania.example.ClientFrames.rendered;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.client.cinematic.HallOfFameOverlay;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.network.StoryCameraPositionFocusPacket;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;
import org.violetmoon.quark.content.tweaks.client.emote.EmoteBase;
import org.violetmoon.quark.content.tweaks.client.emote.EmoteDescriptor;
import org.violetmoon.quark.content.tweaks.client.emote.EmoteHandler;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.callback.JadeRayTraceCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

/**
 * The client's frame after each tick, with the copies of the entities of Dev's level, and Jade's plugin.
 */
class CIVClientFrameTest {
    /**
     * Decides whether the first professor placed in the institute is shown to Dev; the professor
     * tests change it and atThePlacedProfessor puts it back.
     */
    private static final BoolData PROFESSOR_SHOWN = CIVPlayerDataManager.displayProfGarlania1ResearchInstitute;

    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();
    /**
     * The client's single instance; its player is the view the camera tests turn, and its level
     * holds the entity copies.
     */
    private final Minecraft minecraft = Minecraft.getInstance();
    private final ServerLevel institute = host.server().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);

    /** Runs the body with Dev in the level at the spot, his view level and to the south; then puts him back. */
    private void inLevelAt(ServerLevel level, Vec3 spot, Runnable body) {
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        // The client's player, not the ServerPlayer; the camera packets turn its rotation, so that
        // rotation is saved apart from Dev's.
        LocalPlayer view = minecraft.player;
        float yawBefore = view.getYRot();
        float pitchBefore = view.getXRot();
        try {
            dev.teleportTo(level, spot.x, spot.y, spot.z, 0, 0);
            // Yaw 0 faces south (+z), so a spot 2 blocks north of an NPC leaves the view pointed
            // at it.
            view.setYRot(0.0F);
            view.setXRot(0.0F);
            // One tick lets the client load the level and its entity copies before the body looks
            // them up.
            host.tick(1);
            body.run();
        } finally {
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
            view.setYRot(yawBefore);
            view.setXRot(pitchBefore);
            // Ticks after restoring so the client follows Dev back before the next test.
            host.tick(1);
        }
    }

    /** The story NPC of the type that the story placed in the level. */
    private static Entity placed(ServerLevel level, EntityType<?> type) {
        // The first entity of that type among all in the level; orElseThrow fails the test when
        // the story has placed none.
        return StreamSupport.stream(level.getAllEntities().spliterator(), false).filter(e -> e.getType() == type).findFirst().orElseThrow();
    }

    /** The yaw at which Dev's view faces the entity's eyes. */
    private float yawTowardEyesOf(Entity seen) {
        Vec3 toEyes = seen.getEyePosition().subtract(minecraft.player.getEyePosition());
        // Minecraft yaw is the degrees of atan2(dz, dx) minus 90, with 0 facing +z. Example: a
        // target due east, dz 0 and dx 10, gives 0 - 90 = -90; one due south gives 90 - 90 = 0.
        return (float) Math.toDegrees(Math.atan2(toEyes.z, toEyes.x)) - 90.0F;
    }

    /**
     * Runs the body with the prologue in the phase; then ends Dev's dialogue and puts back the
     * prologue, Dev's data, guides and inventory.
     */
    private void inThePrologueAt(String phase, Consumer<QuestRuntimeData> body) {
        String prologue = CIVPrologueSetup.PROLOGUE_QUEST_ID;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        QuestRuntimeData runtime = new QuestRuntimeData(prologue);
        // put returns the runtime it replaced, or null, which decides in finally between putting
        // it back and removing the key.
        QuestRuntimeData prologueBefore = quests.getAllActiveQuests().put(prologue, runtime);
        DevsState before = DevsState.keep(dev);
        try {
            QuestProgressHandler.advanceToPhase(dev, quests, runtime, QuestRegistry.get(prologue), phase);
            body.accept(runtime);
        } finally {
            // The dialogue is ended before the prologue and the kept state are put back.
            DialogueSessionManager.INSTANCE.endDialogue(dev);
            if (prologueBefore != null) quests.getAllActiveQuests().put(prologue, prologueBefore);
            else quests.getAllActiveQuests().remove(prologue);
            before.putBack();
        }
    }

    @Test
    void xiaoYao2sChoiceTurnsDevsViewToTheRealXiaoYao() {
        Entity xiaoYao2 = placed(institute, CIVEntities.XIAO_YAO_2_RESEARCH_INSTITUTE.get());
        // Two blocks north of Xiao Yao 2, so the zeroed view faces him.
        inLevelAt(institute, xiaoYao2.position().add(0, 0, -2), () -> inThePrologueAt("meet_xiaoyao2", runtime -> {
            // Found on the server by its story role, within 128 blocks of Dev.
            Entity xiaoYao3 = StoryDialogueActorUtils.find(dev, StoryDialogueActorRole.PROLOGUE_XIAO_3, 128.0);
            Entity seen = minecraft.level.getEntity(xiaoYao3.getId());
            // A separate object with the same UUID, so the expected yaw is computed from the
            // client copy's eyes.
            assertNotSame(xiaoYao3, seen);
            assertEquals(xiaoYao3.getUUID(), seen.getUUID());

            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, xiaoYao2));
            // This choice is what sends the camera focus toward Xiao Yao 3.
            DialogueSessionManager.INSTANCE.handleChoice(dev, 0);
            LocalPlayer view = minecraft.player;
            float towardHim = yawTowardEyesOf(seen);
            host.tick(12);
            // Halfway through the 24-tick turn, the yaw lies strictly between its start of 0 and
            // the target, with a one-degree margin on each side; the check holds only for a
            // negative target.
            assertTrue(view.getYRot() < -1.0F && view.getYRot() > towardHim + 1.0F, "turning: " + view.getYRot());
            host.tick(12);
            // After all 24 ticks, the view rests on the target within 0.01 degrees.
            assertEquals(towardHim, view.getYRot(), 0.01F, "facing him");
        }));
    }

    @Test
    void afterDoctor3sLastChoiceXiaoYao4sFocusTurnsDevsViewAndHerDialogueOpensByItself() {
        DialogueSessionManager dialogues = DialogueSessionManager.INSTANCE;
        Entity doctor3 = placed(institute, CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get());
        Entity xiaoYao4 = placed(institute, CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get());
        inLevelAt(institute, doctor3.position().add(0, 0, -2), () -> inThePrologueAt("talk_doctor3_final", runtime -> {
            // As Xiao Yao 3's victory talk leaves it before the doctor's phase: the doctor and Xiao Yao 4 shown.
            CIVPlayerDataManager.displayProfGarlania3ResearchInstitute.put(dev, true);
            CIVPlayerDataManager.displayXiaoYao4ResearchInstitute.put(dev, true);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, doctor3));
            // Auto-advances at most 20 nodes to reach rare_data_2; its first choice taken twice
            // then ends the talk and starts talk_xiaoyao4.
            for (int node = 0; node < 20 && !"rare_data_2".equals(dialogues.getSession(dev).getCurrentNode().id()); node++) {
                dialogues.handleAutoAdvance(dev);
            }
            dialogues.handleChoice(dev, 0);
            dialogues.handleChoice(dev, 0);
            assertTrue(runtime.isPhaseActive("talk_xiaoyao4"));
            assertFalse(dialogues.isInDialogue(dev));

            LocalPlayer view = minecraft.player;
            float towardHer = yawTowardEyesOf(minecraft.level.getEntity(xiaoYao4.getId()));
            // 24 ticks complete the turn; five more must open her dialogue with no interact event
            // posted.
            host.tick(24);
            assertEquals(towardHer, view.getYRot(), 0.01F, "facing her");
            host.tick(5);
            assertSame(xiaoYao4, dialogues.getSession(dev).getEntity(), "her dialogue, without a click");
        }));
    }

    @Test
    void theNursesGreetingRunsOnHerCopyForItsTimeAndThenEnds() {
        ServerLevel city = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        BoolData flag = CIVPlayerDataManager.displayNurseJoy1LapilazCity;
        boolean flagBefore = flag.get(dev);
        Entity nurse = placed(city, CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get());
        // Quark's wave, watched: each emote started from it is kept with the model it poses.
        EmoteDescriptor wave = EmoteHandler.emoteMap.get("wave");
        Map<EmoteBase, HumanoidModel<?>> waves = new LinkedHashMap<>();
        // Forwards to the original wave and records each emote made with its model; the original
        // descriptor is put back in finally.
        EmoteHandler.emoteMap.put("wave", new EmoteDescriptor(0) {
            @Override
            public EmoteBase instantiate(Player player, HumanoidModel<?> model, HumanoidModel<?> armor, HumanoidModel<?> legs) {
                EmoteBase emote = wave.instantiate(player, model, armor, legs);
                waves.put(emote, model);
                return emote;
            }
        });
        inLevelAt(city, nurse.position().add(0, 0, -2), () -> {
            try {
                // Shows the nurse to Dev before the click; her earlier value is restored
                // afterwards.
                flag.put(dev, true);
                Entity seen = minecraft.level.getEntity(nurse.getId());
                // Her healing offer opens with a greeting: the wave.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, nurse));
                host.tick(1);
                // Renderer of the client copy; its model must be the only model any wave posed.
                LivingEntityRenderer<?, ?> renderer = (LivingEntityRenderer<?, ?>) minecraft.getEntityRenderDispatcher().getRenderer(seen);
                assertEquals(List.of(renderer.getModel()), List.copyOf(waves.values()));
                EmoteBase emote = waves.keySet().iterator().next();
                // One tick in, the wave has started and not yet finished.
                assertTrue(emote.timeDone > 0 && emote.timeDone < emote.totalTime, "running: " + emote.timeDone);
                // After ticking its full length, timeDone has stopped at totalTime and no second
                // emote has been recorded.
                host.tick((int) emote.totalTime);
                assertEquals(emote.totalTime, emote.timeDone, "over, and no longer run");
                assertEquals(1, waves.size(), "not started again");
            } finally {
                DialogueSessionManager.INSTANCE.endDialogue(dev);
                EmoteHandler.emoteMap.put("wave", wave);
                flag.put(dev, flagBefore);
            }
        });
    }

    @Test
    void aFocusOnAnEntityTheClientDoesNotHoldLeavesTheView() {
        Entity elsewhere = placed(host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY), CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get());
        inLevelAt(institute, Vec3.atBottomCenterOf(institute.getSharedSpawnPos()), () -> {
            // The nurse is in another level, so the client holds no copy of her.
            assertNull(minecraft.level.getEntity(elsewhere.getId()));
            PacketDistributor.sendToPlayer(dev, new StoryCameraFocusPacket(elsewhere.getId(), 24));
            // Past the 100 ticks after which the focus gives up.
            host.tick(110);
            // With nothing to turn toward, the view keeps the zero rotation that inLevelAt set.
            assertEquals(0.0F, minecraft.player.getYRot());
            assertEquals(0.0F, minecraft.player.getXRot());
        });
    }

    /**
     * Runs the body with Dev at the institute's spawn, given the client's copy of the professor that
     * the story placed there; then puts back the flag that shows him.
     */
    private void atThePlacedProfessor(Consumer<Entity> body) {
        boolean shownBefore = PROFESSOR_SHOWN.get(dev);
        Entity professor = placed(institute, CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get());
        inLevelAt(institute, Vec3.atBottomCenterOf(institute.getSharedSpawnPos()), () -> {
            try {
                // Gives the body the client copy, looked up by the server entity's id.
                body.accept(minecraft.level.getEntity(professor.getId()));
            } finally {
                PROFESSOR_SHOWN.put(dev, shownBefore);
            }
        });
    }

    @Test
    void aPlacedStoryNpcIsRenderedOnlyOnceTheCommandSetsItsFlag() {
        atThePlacedProfessor(seen -> {
            PROFESSOR_SHOWN.put(dev, false);
            // With the flag false, the frames of the next tick do not include the professor's
            // copy.
            assertFalse(rendered(() -> host.tick(1)).contains(seen));
            // Setting the same flag by its key through the debug command makes the frames that
            // follow include him.
            assertTrue(rendered(() -> host.run("civcore debug setData Dev " + PROFESSOR_SHOWN.getKey() + " true")).contains(seen));
        });
    }

    @Test
    void aStoryCameraFocusTurnsDevsViewTowardItsPointOverTheNextTicks() {
        // The client's player is where Dev is once a tick has passed.
        host.tick(1);
        LocalPlayer view = minecraft.player;
        float yawBefore = view.getYRot();
        float pitchBefore = view.getXRot();
        try {
            view.setYRot(0.0F);
            view.setXRot(0.0F);
            Vec3 eye = view.getEyePosition();
            // A point 10 blocks east of and 10 above the eye: yaw is atan2(0, 10) in degrees minus
            // 90, which is -90, and pitch is -45 because a negative pitch looks up.
            PacketDistributor.sendToPlayer(dev, new StoryCameraPositionFocusPacket(eye.x + 10, eye.y + 10, eye.z, 24));
            host.tick(12);
            // Halfway, the yaw lies between 0 and -90 with a degree of margin on each side.
            assertTrue(view.getYRot() < -1.0F && view.getYRot() > -89.0F, "turning: " + view.getYRot());
            host.tick(12);
            assertEquals(-90.0F, view.getYRot(), 0.01F, "facing the point, east");
            assertEquals(-45.0F, view.getXRot(), 0.01F, "looking up at it");
        } finally {
            view.setYRot(yawBefore);
            view.setXRot(pitchBefore);
        }
    }

    @Test
    void theHallOfFameEffectTakesTheNextFramesHud() {
        List<Boolean> hudCancelled = new ArrayList<>();
        Consumer<RenderGuiEvent.Pre> watch = event -> hudCancelled.add(event.isCanceled());
        // Lowest priority, and cancelled events are still received, so the listener sees whether
        // any earlier listener cancelled the HUD.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiEvent.Pre.class, watch);
        // Clears any overlay still playing, so the first tick draws the HUD.
        HallOfFameOverlay.clear();
        try {
            host.tick(1);
            // A single tick gives a single HUD event, not cancelled.
            assertEquals(List.of(false), hudCancelled);
            host.run("civcore debug hall_of_fame_effect_test");
            // Cleared after the command so that only the next tick's event is checked.
            hudCancelled.clear();
            host.tick(1);
            assertEquals(List.of(true), hudCancelled, "the overlay plays in the HUD's place");
        } finally {
            NeoForge.EVENT_BUS.unregister(watch);
            HallOfFameOverlay.clear();
        }
    }

    @Test
    void jadesKeptCallbackDropsAHiddenStoryNpcAndKeepsAShownOne() {
        atThePlacedProfessor(seen -> {
            EntityAccessor lookedAt = () -> seen;
            // The mod has registered exactly one ray trace callback with Jade.
            assertEquals(1, host.jade().rayTraceCallbacks().size());
            JadeRayTraceCallback callback = host.jade().rayTraceCallbacks().getFirst();
            // A tick between changing the flag and tracing lets the client see the new value.
            PROFESSOR_SHOWN.put(dev, false);
            host.tick(1);
            // For a hidden NPC the callback returns null, so no tooltip is shown; once he is
            // shown, it returns the very accessor it was given.
            assertNull(callback.onRayTrace(new EntityHitResult(seen), lookedAt, lookedAt), "no tooltip for a hidden NPC");
            PROFESSOR_SHOWN.put(dev, true);
            host.tick(1);
            assertSame(lookedAt, callback.onRayTrace(new EntityHitResult(seen), lookedAt, lookedAt));
        });
    }
}
