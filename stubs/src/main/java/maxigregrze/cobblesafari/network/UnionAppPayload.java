// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UnionAppPayload(int action, int[] data) implements CustomPacketPayload {
    public static final Type<UnionAppPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblesafari", "union_app"));

    @Override
    public Type<UnionAppPayload> type() { return TYPE; }
}
