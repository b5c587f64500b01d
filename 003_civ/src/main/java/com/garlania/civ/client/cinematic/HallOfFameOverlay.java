/*
 * Shows a timed full-screen hall-of-fame display. show decodes an encoded party into renderable
 * Pokémon, stores the start time and plays a sound. render then draws a backdrop, rays, an
 * expanding ring, titles, orbiting sparkles, party models spaced on an ellipse, and the player's
 * face at the centre, all faded by one shared alpha. isActive and tick end the display 7.2 seconds
 * later by wall clock. State is static, and each show replaces the previous party.
 */
package com.garlania.civ.client.cinematic;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.garlania.cceib.client.render.CinematicEffects;
import com.garlania.cceib.client.render.ProceduralDraw;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public final class HallOfFameOverlay {
    /**
     * Vertical pixel shift applied to each party model after its orbit position is computed.
     */
    private static final int PARTY_MODEL_Y_OFFSET = -18;
    /**
     * Wall-clock milliseconds: the whole display, then the lengths of the fade-in and fade-out
     * inside it.
     */
    private static final long DURATION_MS = 7_200L;
    private static final long ENTER_MS = 1_050L;
    private static final long EXIT_MS = 1_100L;
    private static final ResourceLocation SOUND_ID =
            ResourceLocation.fromNamespaceAndPath("cobblemoncinematics", "badge_get");
    /**
     * ARGB colours; withAlpha replaces their top byte at draw time.
     */
    private static final int GOLD = 0xFFFFD45A;
    private static final int PALE_GOLD = 0xFFFFF1B0;
    private static final CinematicEffects CINEMATIC_EFFECTS = CinematicEffects.INSTANCE;
    private static final ProceduralDraw PROCEDURAL_DRAW = ProceduralDraw.INSTANCE;

    /**
     * Filled by show and read by render; cleared at the start of each show.
     */
    private static final List<Entry> PARTY = new ArrayList<>();
    private static String playerName = "";
    /**
     * Zero means nothing has been shown or the display was cleared.
     */
    private static long startedAt;

    private HallOfFameOverlay() {
    }

    /**
     * Each entry is a species id, optionally followed by a tab and comma-separated aspects, such
     * as "ns:path\ta,b". Because the split keeps at most two parts, later tabs stay in the aspect
     * text. Unparsable or unknown species are skipped silently. encodedParty must not be null.
     */
    public static void show(String playerName, List<String> encodedParty) {
        PARTY.clear();
        HallOfFameOverlay.playerName = playerName == null ? "" : playerName;
        for (String encoded : encodedParty) {
            String[] parts = encoded.split("\t", 2);
            ResourceLocation speciesId = ResourceLocation.tryParse(parts[0]);
            Species species = speciesId == null ? null : PokemonSpecies.getByIdentifier(speciesId);
            if (species == null) {
                continue;
            }
            // A LinkedHashSet keeps the aspect order and drops duplicates; blank aspects are left
            // out.
            Set<String> aspects = new LinkedHashSet<>();
            if (parts.length == 2 && !parts[1].isBlank()) {
                for (String aspect : parts[1].split(",")) {
                    if (!aspect.isBlank()) {
                        aspects.add(aspect);
                    }
                }
            }
            // Each entry gets its own FloatingState, so models keep separate animation state.
            FloatingState state = new FloatingState();
            state.setCurrentAspects(aspects);
            PARTY.add(new Entry(new RenderablePokemon(species, aspects, ItemStack.EMPTY), state));
        }
        // The clock starts after decoding; if no entry decoded, isActive stays false and nothing
        // is drawn.
        startedAt = System.currentTimeMillis();

        // The sound only plays if that id is registered.
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(SOUND_ID);
        if (sound != null) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.8F));
        }
    }

    public static void show(List<String> encodedParty) {
        show("", encodedParty);
    }

    public static boolean isActive() {
        // Requires a non-empty party, a start time, and less than DURATION_MS elapsed.
        return startedAt > 0L && !PARTY.isEmpty()
                && System.currentTimeMillis() - startedAt < DURATION_MS;
    }

    public static void clear() {
        PARTY.clear();
        playerName = "";
        startedAt = 0L;
    }

    public static void tick() {
        // Once time runs out, the party and name are dropped so the models are not kept.
        if (startedAt > 0L && System.currentTimeMillis() - startedAt >= DURATION_MS) {
            clear();
        }
    }

    public static void render(GuiGraphics graphics, int width, int height, float partialTick) {
        if (!isActive()) {
            return;
        }

        long elapsed = System.currentTimeMillis() - startedAt;
        float alpha = animationAlpha(elapsed);
        int centerX = width / 2;
        int centerY = height / 2 + 8;
        CINEMATIC_EFFECTS.drawAwardBackdrop(graphics, width, height, elapsed, alpha, GOLD);
        // The ray phase advances one step per 50 ms.
        CINEMATIC_EFFECTS.drawBurstRays(graphics, centerX, centerY, Math.max(width, height),
                (int) (elapsed / 50L), GOLD, alpha * 0.36F, 24);
        // The ring expands over the first 1.4 seconds, then stays at full radius.
        float ringProgress = Mth.clamp(elapsed / 1_400.0F, 0.0F, 1.0F);
        int ringRadius = Math.min(width, height) / 3;
        CINEMATIC_EFFECTS.drawExpandingRing(graphics, centerX, centerY, ringProgress, ringRadius,
                0xFFFFFFFF, alpha * 0.52F);

        Minecraft minecraft = Minecraft.getInstance();
        Component title = Component.translatable("gui.incandescentveritycore.hall_of_fame.title");
        Component subtitle = Component.translatable("gui.incandescentveritycore.hall_of_fame.subtitle");
        int titleY = Math.max(18, height / 10);
        graphics.drawCenteredString(minecraft.font, title, width / 2, titleY, withAlpha(PALE_GOLD, alpha));
        graphics.drawCenteredString(minecraft.font, subtitle, width / 2, titleY + 15,
                withAlpha(0xFFFFFFFF, alpha));

        // Orbit radii are clamped to 105..190 horizontally and 68..112 vertically: a 480×270
        // screen gives 120 and 68, because 270/7 = 38 is raised to 68.
        int orbitX = Math.min(190, Math.max(105, width / 4));
        int orbitY = Math.min(112, Math.max(68, height / 7));
        // 26 evenly spaced sparkles circle one radian per 1.45 s. The mod 4 and mod 3 terms spread
        // them outward in steps of 12 and 13 pixels, and vary their size (3..5) and alpha
        // (0.45..0.75 of the fade).
        for (int sparkle = 0; sparkle < 26; sparkle++) {
            double angle = elapsed / 1_450.0D + sparkle * Math.PI * 2.0D / 26.0D;
            int distanceX = orbitX + 26 + sparkle % 4 * 12;
            int distanceY = orbitY + 20 + sparkle % 3 * 13;
            int x = centerX + (int) (Math.cos(angle) * distanceX);
            int y = centerY + (int) (Math.sin(angle) * distanceY);
            PROCEDURAL_DRAW.sparkle(graphics, x, y, 3 + sparkle % 3,
                    withAlpha(PALE_GOLD, alpha * (0.45F + sparkle % 4 * 0.1F)));
        }

        for (int index = 0; index < PARTY.size(); index++) {
            // The party starts at the top (-π/2) and is spread evenly; six members sit every 60°.
            // Each bobs ±3 pixels, with its phase offset by 0.8 radians per index.
            double angle = -Math.PI / 2.0D + index * Math.PI * 2.0D / PARTY.size();
            int x = centerX + (int) (Math.cos(angle) * orbitX);
            int y = centerY + (int) (Math.sin(angle) * orbitY);
            float bob = Mth.sin(elapsed / 430.0F + index * 0.8F) * 3.0F;
            renderPokemon(graphics.pose(), PARTY.get(index), x, (int) (y + bob) + PARTY_MODEL_Y_OFFSET,
                    partialTick, alpha);
        }

        int headSize = 48;
        PROCEDURAL_DRAW.ring(graphics, centerX, centerY, 54, 3,
                withAlpha(PALE_GOLD, alpha * 0.9F), withAlpha(GOLD, alpha * 0.16F));
        PlayerSkin playerSkin = minecraft.player == null ? null : minecraft.player.getSkin();
        if (playerSkin != null) {
            // Tints the face with the fade alpha, then restores opaque white so later draws are
            // not faded.
            graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
            PlayerFaceRenderer.draw(graphics, playerSkin, centerX - headSize / 2, centerY - headSize / 2, headSize);
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
        if (!playerName.isBlank()) {
            graphics.drawCenteredString(minecraft.font, Component.literal(playerName), centerX, centerY + 31,
                    withAlpha(PALE_GOLD, alpha));
        }
        graphics.drawCenteredString(minecraft.font,
                Component.translatable("gui.incandescentveritycore.hall_of_fame.champion"),
                centerX, centerY + 45, withAlpha(0xFFFFFFFF, alpha * 0.86F));
    }

    private static void renderPokemon(PoseStack pose, Entry entry, int x, int y, float partialTick, float alpha) {
        pose.pushPose();
        // Moved to z 150 and drawn with depth testing enabled.
        pose.translate(x, y, 150.0D);
        // Scales from 0.82 to 1.0 with alpha, so models grow during the fade-in and shrink during
        // the fade-out.
        float entranceScale = 0.82F + 0.18F * alpha;
        pose.scale(entranceScale, entranceScale, entranceScale);
        RenderSystem.enableDepthTest();
        PokemonGuiUtilsKt.drawProfilePokemon(entry.pokemon(), pose,
                new Quaternionf().rotationXYZ((float) Math.toRadians(13.0D), (float) Math.toRadians(25.0D), 0.0F),
                PoseType.PROFILE, entry.state(), partialTick, 28.0F, true, false,
                1.0F, 1.0F, 1.0F, alpha, 0.0F, 0.0F);
        pose.popPose();
    }

    /**
     * At 525 ms the alpha is 0.5. Between 1050 and 6100 ms it is 1. At 6650 ms, 550 ms remain,
     * which gives 0.5.
     */
    private static float animationAlpha(long elapsed) {
        if (elapsed < ENTER_MS) {
            return Mth.clamp(elapsed / (float) ENTER_MS, 0.0F, 1.0F);
        }
        long remaining = DURATION_MS - elapsed;
        if (remaining < EXIT_MS) {
            return Mth.clamp(remaining / (float) EXIT_MS, 0.0F, 1.0F);
        }
        return 1.0F;
    }

    private static int withAlpha(int color, float alpha) {
        // An alpha of 0.5 gives 127 (0x7F) in the top byte; the colour's own alpha bits are
        // discarded.
        return Mth.clamp((int) (255.0F * alpha), 0, 255) << 24 | color & 0x00FFFFFF;
    }

    private record Entry(RenderablePokemon pokemon, FloatingState state) {
    }
}
