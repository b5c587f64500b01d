// Stand-in for GeckoLib 4 (not available here): only the members this project calls.
package software.bernie.geckolib.animation;

public class AnimatableManager {
    /** Collects an animatable's controllers. */
    public static class ControllerRegistrar {
        public ControllerRegistrar add(AnimationController<?>... controllers) { return this; }
    }
}
