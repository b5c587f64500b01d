// Stand-in for Jade 15 (not available here): only the members this project calls.
package snownee.jade.api.callback;

import net.minecraft.world.phys.HitResult;

import snownee.jade.api.Accessor;

/** May replace or drop (null) the accessor Jade shows a tooltip for. */
@FunctionalInterface
public interface JadeRayTraceCallback {
    Accessor<?> onRayTrace(HitResult hitResult, Accessor<?> accessor, Accessor<?> originalAccessor);
}
