// Stand-in for Wildfire's Female Gender Mod (not available here): only the members this project calls.
package com.wildfire.render;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;

/** Draws the gender model over a humanoid; draws nothing here. */
public class GenderLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public GenderLayer(RenderLayerParent<T, M> parent, ModelManager modelManager) {
        super(parent);
    }
}
