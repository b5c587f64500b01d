// Stand-in for CobbleBash (not available here): only the members this project calls.
package com.nore.cobblebash.command;

import net.minecraft.server.level.ServerPlayer;

public final class GymCommand {
    private GymCommand() {}

    public static void clearActiveGym(ServerPlayer player, boolean returnFromTrainingDimension, boolean silent) {}
}
