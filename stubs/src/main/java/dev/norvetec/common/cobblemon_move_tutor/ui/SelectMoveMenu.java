// Stand-in for Cobblemon Move Tutor (not available here): only the members this project calls.
package dev.norvetec.common.cobblemon_move_tutor.ui;

public class SelectMoveMenu {
}
