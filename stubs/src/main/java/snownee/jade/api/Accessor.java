// Stand-in for Jade 15 (not available here): only the members this project calls.
package snownee.jade.api;

import net.minecraft.world.phys.HitResult;

/** What Jade is looking at. */
public interface Accessor<T extends HitResult> {
}
