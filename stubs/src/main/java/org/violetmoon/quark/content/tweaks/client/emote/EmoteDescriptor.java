// Stand-in for Quark 4 (not available here): only the members this project calls.
package org.violetmoon.quark.content.tweaks.client.emote;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.player.Player;

/** A registered emote: each instance made of it runs its timelines' length in frames. */
public class EmoteDescriptor {
    private final int frames;

    public EmoteDescriptor(int frames) {
        this.frames = frames;
    }

    public EmoteBase instantiate(Player player, HumanoidModel<?> model, HumanoidModel<?> armorModel,
                                 HumanoidModel<?> armorLegsModel) {
        return new EmoteBase(frames);
    }
}
