// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.games.blackjack;

public class BlackjackSession {
    private int wager;

    public boolean getScreenOpen() { return false; }

    public int getPhase() { return 0; }

    public int getWager() { return wager; }

    public void setWager(int wager) { this.wager = wager; }

    public void setMessage(String message) {}
}
