// Stand-in for Mojang blaze3d (not available here): only the members this project calls. Nothing is drawn.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    public void pushPose() { depth++; }
    public void popPose() { depth--; }
    public void translate(double x, double y, double z) {}
    public void translate(float x, float y, float z) {}
    public void scale(float x, float y, float z) {}
}
