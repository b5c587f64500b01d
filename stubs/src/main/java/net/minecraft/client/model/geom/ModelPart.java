// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

/** A posable part of a model: rotation and named children. */
public final class ModelPart {
    public float xRot;
    public float yRot;
    public float zRot;
    private final Map<String, ModelPart> children = new HashMap<>();

    /** The named child; made empty the first time it is asked for. */
    public ModelPart getChild(String name) { return children.computeIfAbsent(name, n -> new ModelPart()); }
}
