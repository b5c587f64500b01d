// Stand-in for the library in com.garlania.cobblebashscreen (not available here): only the members this project calls.
package com.garlania.cobblebashscreen.api;

import net.minecraft.server.level.ServerPlayer;

public final class TrainingSimulatorApi {
    private TrainingSimulatorApi() {}

    public static int getClearedGymCount(ServerPlayer player) { return 0; }

    public static void unlockAllGyms(ServerPlayer player) {}

    public static void unlockEliteFour(ServerPlayer player) {}
}
