// Stand-in for Quark 4 (not available here): only the members this project calls.
package org.violetmoon.quark.content.tweaks.client.emote;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * A running emote. Its time is counted in frames: started, its timelines run their length, and
 * each update is one frame of them. No pose is drawn here.
 */
public class EmoteBase {
    public float timeDone;
    public float totalTime;
    private final int frames;

    EmoteBase(int frames) {
        this.frames = frames;
    }

    /** Starts the timelines from their beginning; the emote lasts as long as they run. */
    public void startAllTimelines() {
        timeDone = 0;
        totalTime = frames;
    }

    /** Moves the timelines on by one frame. */
    public void update() {
        timeDone++;
    }

    public void rotateAndOffset(PoseStack poseStack) {}
}
