// Stand-in for Quark 4 (not available here): only the members this project calls.
package org.violetmoon.quark.content.tweaks.client.emote;

import net.minecraft.client.model.HumanoidModel;

public final class ModelAccessor {
    public static final ModelAccessor INSTANCE = new ModelAccessor();

    private ModelAccessor() {}

    public void resetModel(HumanoidModel<?> model) {}
}
