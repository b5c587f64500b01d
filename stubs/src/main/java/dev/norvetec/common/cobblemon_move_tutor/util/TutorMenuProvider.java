// Stand-in for Cobblemon Move Tutor (not available here): only the members this project calls.
package dev.norvetec.common.cobblemon_move_tutor.util;

import net.minecraft.server.level.ServerPlayer;

public class TutorMenuProvider {
    public static final TutorMenuProvider open = new TutorMenuProvider();

    public void pokemonSelectionMenu(ServerPlayer player, String moveType) {}
}
