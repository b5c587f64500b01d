// Stand-in for Quark 4 (not available here): only the members this project calls.
package org.violetmoon.quark.content.tweaks.client.emote;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.player.Player;

public class EmoteDescriptor {
    public EmoteBase instantiate(Player player, HumanoidModel<?> model, HumanoidModel<?> armorModel,
                                 HumanoidModel<?> armorLegsModel) {
        return new EmoteBase();
    }
}
