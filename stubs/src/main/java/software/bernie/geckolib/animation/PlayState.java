// Stand-in for GeckoLib 4 (not available here): only the members this project calls.
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
