// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** The choices Showdown offers for one active Pokémon, with its gimmick options. */
public class ShowdownMoveset {
    private boolean canDynamax;
    private boolean canMegaEvo;
    private boolean canUltraBurst;
    private List<Object> canZMove;
    private String canTerastallize;
    private final Set<Gimmick> blocked = EnumSet.noneOf(Gimmick.class);

    public boolean getCanDynamax() { return canDynamax && !blocked.contains(Gimmick.DYNAMAX); }
    public void setCanDynamax(boolean canDynamax) { this.canDynamax = canDynamax; }
    public boolean getCanMegaEvo() { return canMegaEvo && !blocked.contains(Gimmick.MEGA_EVOLUTION); }
    public boolean getCanUltraBurst() { return canUltraBurst && !blocked.contains(Gimmick.ULTRA_BURST); }
    public List<Object> getCanZMove() { return blocked.contains(Gimmick.Z_POWER) ? null : canZMove; }
    public String getCanTerastallize() { return blocked.contains(Gimmick.TERASTALLIZATION) ? null : canTerastallize; }

    /**
     * Only records the block, which the getters then apply; Cobblemon clears the gimmick's own
     * flag instead, so here a later setCanDynamax(true) cannot lift a block.
     */
    public void blockGimmick(Gimmick gimmick) { blocked.add(gimmick); }

    public enum Gimmick {
        MEGA_EVOLUTION("mega"), Z_POWER("zmove"), DYNAMAX("dynamax"), TERASTALLIZATION("terastal"), ULTRA_BURST("ultra");

        private final String id;

        Gimmick(String id) { this.id = id; }

        public String getId() { return id; }
    }
}
