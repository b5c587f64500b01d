/*
 * Replaces the forward, left and up basis vectors that MarkerProjection.project builds while the
 * camera entity rides a PokemonEntity, either directly or anywhere up its vehicle chain. In that
 * case the main camera's own look, left and up vectors are used. Otherwise each redirect performs
 * the original call unchanged. The redirects hit the first directionFromRotation call and the
 * first and third cross calls, so the second cross call in project stays untouched. Each camera
 * vector is normalized, with the original computation as fallback when the vector is near zero.
 */
package com.garlania.civ.mixin.arc_quest;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.arcadia.arc_quest.client.hud.questmarker.MarkerProjection;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = MarkerProjection.class, remap = false)
public abstract class MarkerProjectionRidingMixin {

    @Redirect(
            method = "project(DDDF)Lorg/arcadia/arc_quest/client/hud/questmarker/MarkerProjection$ScreenResult;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;directionFromRotation(FF)Lnet/minecraft/world/phys/Vec3;",
                    ordinal = 0
            ),
            remap = false
    )
    private static Vec3 civ$useMountedCameraForward(float pitch, float yaw) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (!civ$isRidingPokemon(camera)) {
            return Vec3.directionFromRotation(pitch, yaw);
        }
        // While riding, the camera's look vector replaces the direction built from the pitch and
        // yaw passed to project.
        return civ$cameraVector(camera.getLookVector(), Vec3.directionFromRotation(pitch, yaw));
    }

    @Redirect(
            method = "project(DDDF)Lorg/arcadia/arc_quest/client/hud/questmarker/MarkerProjection$ScreenResult;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;cross(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
                    ordinal = 0
            ),
            remap = false
    )
    private static Vec3 civ$useMountedCameraLeft(Vec3 forward, Vec3 worldUp) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (!civ$isRidingPokemon(camera)) {
            return forward.cross(worldUp);
        }
        // The negation applies to whichever vector civ$cameraVector returns, so the fallback comes
        // back as -(forward × worldUp), not the unnegated value used off-mount.
        return civ$cameraVector(camera.getLeftVector(), forward.cross(worldUp)).scale(-1.0D);
    }

    /**
     * Ordinal 2 selects the third cross call in project; reordering cross calls there would
     * retarget this redirect.
     */
    @Redirect(
            method = "project(DDDF)Lorg/arcadia/arc_quest/client/hud/questmarker/MarkerProjection$ScreenResult;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;cross(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
                    ordinal = 2
            ),
            remap = false
    )
    private static Vec3 civ$useMountedCameraUp(Vec3 left, Vec3 forward) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (!civ$isRidingPokemon(camera)) {
            return left.cross(forward);
        }
        return civ$cameraVector(camera.getUpVector(), left.cross(forward));
    }

    private static boolean civ$isRidingPokemon(Camera camera) {
        Entity entity = camera.getEntity();
        Entity vehicle = entity == null ? null : entity.getVehicle();
        // Walks the whole vehicle chain so that nested mounts also count; a null camera entity
        // yields false.
        while (vehicle != null) {
            if (vehicle instanceof PokemonEntity) {
                return true;
            }
            vehicle = vehicle.getVehicle();
        }
        return false;
    }

    private static Vec3 civ$cameraVector(Vector3f cameraValue, Vec3 fallback) {
        Vec3 value = new Vec3(cameraValue.x(), cameraValue.y(), cameraValue.z());
        // A squared length of 1e-6 corresponds to a length of 0.001; any vector at or below it is
        // treated as degenerate and the fallback is returned.
        return value.lengthSqr() > 1.0E-6D ? value.normalize() : fallback;
    }
}
