// Stand-in for GeckoLib 4 (not available here): only the members this project calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoEntity;

public class AnimationState<T extends GeoEntity> {
    public PlayState setAndContinue(RawAnimation animation) { return PlayState.CONTINUE; }
}
