// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class Services {
    public static final PlatformHelper PLATFORM = new PlatformHelper();

    private Services() {}

    public static class PlatformHelper {
        public void sendPayloadToServer(CustomPacketPayload payload) {}
    }
}
