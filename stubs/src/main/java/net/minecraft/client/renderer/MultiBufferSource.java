// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.renderer;

/** Where draw calls would go; nothing is kept. */
public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
