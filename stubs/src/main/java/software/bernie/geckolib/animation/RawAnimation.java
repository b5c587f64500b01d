// Stand-in for GeckoLib 4 (not available here): only the members this project calls.
package software.bernie.geckolib.animation;

public class RawAnimation {
    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenLoop(String animationName) { return this; }
}
