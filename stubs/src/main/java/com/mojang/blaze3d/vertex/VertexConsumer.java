// Stand-in for Mojang blaze3d (not available here): only the members this project calls. Nothing is drawn.
package com.mojang.blaze3d.vertex;

/** Takes the vertices of what is drawn. */
public interface VertexConsumer {
}
