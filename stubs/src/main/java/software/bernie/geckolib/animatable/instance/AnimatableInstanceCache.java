// Stand-in for GeckoLib 4 (not available here): only the members this project calls.
package software.bernie.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
