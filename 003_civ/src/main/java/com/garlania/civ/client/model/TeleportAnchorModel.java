/*
 * Gives GeckoLib fixed geometry, texture and animation locations for teleport anchor entities. It
 * returns the same three resources for every instance, whatever its state.
 */
package com.garlania.civ.client.model;

import com.garlania.civ.entity.TeleportAnchorEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class TeleportAnchorModel extends GeoModel<TeleportAnchorEntity> {

  /**
   * All three paths use the incandescentveritycore namespace, so the asset files must sit under
   * that namespace's asset folders.
   */
  private static final ResourceLocation MODEL =
      ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "geo/entity/teleport_anchor.geo.json");
  private static final ResourceLocation TEXTURE =
      ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/entity/teleport_anchor.png");
  private static final ResourceLocation ANIMATION =
      ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "animations/teleport_anchor.animation.json");

  @Override
  public ResourceLocation getModelResource(TeleportAnchorEntity animatable) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(TeleportAnchorEntity animatable) {
    return TEXTURE;
  }

  @Override
  public ResourceLocation getAnimationResource(TeleportAnchorEntity animatable) {
    return ANIMATION;
  }
}
