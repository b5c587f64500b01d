// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.games.blackjack;

public class BlackjackController {
}
