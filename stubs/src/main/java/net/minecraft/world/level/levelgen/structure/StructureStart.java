// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure placed in the world. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);

    private final BoundingBox boundingBox;

    public StructureStart(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public boolean isValid() { return boundingBox != null; }
    public BoundingBox getBoundingBox() { return boundingBox; }
}
