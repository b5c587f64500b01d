package syvinia.minecraft.mod.cobbleeffortvr.client;

/**
 * Client-side cache of the EV pool, mirrored from the server. Read by the
 * allocation overlay to compute limits.
 */
public final class ClientEvPoolState {
    /**
     * Holds only static state, so instances cannot be created.
     */
    private ClientEvPoolState() {}

    /** Remaining pool, mirrored from the server. */
    public static int pool = 0;
}
