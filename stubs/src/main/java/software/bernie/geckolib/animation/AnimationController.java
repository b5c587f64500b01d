// Stand-in for GeckoLib 4 (not available here): only the members this project calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoEntity;

public class AnimationController<T extends GeoEntity> {
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {}

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoEntity> {
        PlayState handle(AnimationState<A> state);
    }
}
