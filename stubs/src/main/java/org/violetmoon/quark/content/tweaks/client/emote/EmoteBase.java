// Stand-in for Quark 4 (not available here): only the members this project calls.
package org.violetmoon.quark.content.tweaks.client.emote;

import com.mojang.blaze3d.vertex.PoseStack;

/** A running emote; its timelines do nothing here. */
public class EmoteBase {
    public float timeDone;
    public float totalTime;

    public void startAllTimelines() {}

    public void update() {}

    public void rotateAndOffset(PoseStack poseStack) {}
}
