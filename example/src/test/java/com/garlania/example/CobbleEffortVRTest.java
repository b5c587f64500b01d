/*
 * Drives the CobbleEffortVR mod through the example host. It covers the evpool commands, the
 * capture of battle EV gains into a per-player pool, and the pool's sync to the client. It also
 * covers spending the pool from the summary overlay or from allocation packets, and saving it with
 * Cobblemon's player data. Before each test the pool is cleared and the EVs of party slots 1 to 3
 * are wiped by the same commands, so each test starts from zero points and zero EVs in those
 * slots. Commands run as text through host.run, and their reply comes back as the returned string.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.EvGainedEvent;
import com.cobblemon.mod.common.api.pokemon.stats.BattleEvSource;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats.StatWidget;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import syvinia.minecraft.mod.cobbleeffortvr.client.ClientEvPoolState;
import syvinia.minecraft.mod.cobbleeffortvr.client.gui.EvAllocationOverlay;
import syvinia.minecraft.mod.cobbleeffortvr.net.EvAllocatePacket;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvPool;
import syvinia.minecraft.mod.cobbleeffortvr.server.EvPoolServerHandler;

/** CobbleEffortVR's jobs, run through the example host as it loads the mod. */
class CobbleEffortVRTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    /**
     * Slots are 1-based, as in the commands, so the party index is one lower.
     */
    private Pokemon slot(int slot) {
        return Cobblemon.INSTANCE.getStorage().getParty(dev).get(slot - 1);
    }

    @BeforeEach
    void reset() {
        host.run("evpool clear Dev");
        for (int slot = 1; slot <= 3; slot++) host.run("evpool evs clear Dev " + slot);
    }

    @Test
    void poolCommandsEditTheBalanceAndFloorAtZero() {
        // Adding 30 to an empty pool replies with the new balance. Adding -50 to 30 then clamps at
        // 0 instead of going negative. A negative set is rejected by the argument parser and
        // leaves the balance at 12.
        assertEquals("Dev has 30 EV points in the pool\n", host.run("evpool add Dev 30"));
        host.run("evpool add Dev -50");
        assertEquals(0, EvPool.getPoints(dev));
        host.run("evpool set Dev 12");
        assertTrue(host.run("evpool get Dev").contains("Dev has 12 EV points"));
        assertTrue(host.run("evpool get Nobody").contains("No player was found"));
        assertTrue(host.run("evpool set Dev -1").contains("Integer must not be less than 0"));
        assertEquals(12, EvPool.getPoints(dev));
    }

    @Test
    void poolCommandsNeedAnOperator() {
        // Without operator rights the evpool command answers as unknown and nothing is added.
        // Operator status is given back in the finally block.
        host.server().getPlayerList().deop(dev.getGameProfile());
        try {
            assertTrue(host.run("evpool add Dev 5").contains("Unknown command"));
            assertEquals(0, EvPool.getPoints(dev));
        } finally {
            host.server().getPlayerList().op(dev.getGameProfile());
        }
    }

    @Test
    void evsCommandsKeepThePerStatAndTotalCaps() {
        EVs evs = slot(1).getEvs();
        // Per-stat cap: attack at 100 plus 200 stops at 252. Total cap 510: with attack and HP at
        // 252 each, setting defence to 252 yields only 510 - 504 = 6. Lowering defence by 50
        // floors at 0, and clearing HP leaves attack's 252 as the total.
        assertTrue(host.run("evpool evs set Dev 1 atk 100").contains("Bulbasaur"));
        assertEquals(100, evs.getOrDefault(Stats.ATTACK));
        host.run("evpool evs add Dev 1 ATK 200");
        assertEquals(252, evs.getOrDefault(Stats.ATTACK));
        host.run("evpool evs set Dev 1 hp 252");
        host.run("evpool evs set Dev 1 def 252");
        assertEquals(6, evs.getOrDefault(Stats.DEFENCE), "the total stops at 510");
        host.run("evpool evs add Dev 1 def -50");
        assertEquals(0, evs.getOrDefault(Stats.DEFENCE));
        host.run("evpool evs clear Dev 1 hp");
        assertEquals(252, evs.total());
        assertTrue(host.run("evpool evs clear Dev 1").contains("all EVs cleared"));
        assertEquals(0, evs.total());
    }

    @Test
    void evsCommandsAnswerAnEmptySlotAndAnUnknownStat() {
        // Error replies come back as whole lines and leave slot 1's EVs untouched.
        assertEquals("No Pokémon in party slot 5\n", host.run("evpool evs set Dev 5 atk 10"));
        assertEquals("Unknown stat 'foo'; use one of: hp, atk, def, speed, spdef, spatk\n",
                host.run("evpool evs add Dev 1 foo 3"));
        assertEquals(0, slot(1).getEvs().total());
    }

    @Test
    void battleEvGrantsGoToTheOwnersPool() {
        Pokemon pokemon = slot(2);
        // A positive gain from a battle source for an owned Pokémon is cancelled and its 3 points
        // are credited to the owner's pool.
        EvGainedEvent.Pre battle = new EvGainedEvent.Pre(pokemon, Stats.SPEED, 3, new BattleEvSource(pokemon));
        CobblemonEvents.EV_GAINED_EVENT_PRE.post(battle);
        assertTrue(battle.isCanceled());
        assertEquals(3, EvPool.getPoints(dev));

        // A non-battle source, a zero amount and an ownerless wild Pokémon are each left
        // uncancelled, so the pool stays at 3.
        EvGainedEvent.Pre other = new EvGainedEvent.Pre(pokemon, Stats.SPEED, 3, () -> pokemon);
        EvGainedEvent.Pre none = new EvGainedEvent.Pre(pokemon, Stats.SPEED, 0, new BattleEvSource(pokemon));
        Pokemon wild = new Pokemon();
        EvGainedEvent.Pre ownerless = new EvGainedEvent.Pre(wild, Stats.SPEED, 3, new BattleEvSource(wild));
        CobblemonEvents.EV_GAINED_EVENT_PRE.post(other, none, ownerless);
        assertFalse(other.isCanceled() || none.isCanceled() || ownerless.isCanceled());
        assertEquals(3, EvPool.getPoints(dev));
    }

    @Test
    void thePoolReachesTheClientAfterEachChange() {
        // Each command's change is already visible in ClientEvPoolState when host.run returns.
        host.run("evpool add Dev 17");
        assertEquals(17, ClientEvPoolState.pool);
        host.run("evpool clear Dev");
        assertEquals(0, ClientEvPoolState.pool);
    }

    @Test
    void theSummaryOverlaySpendsThePool() {
        host.run("evpool add Dev 10");
        // The overlay handles clicks on tab index 2; after the widget is switched to tab 0, the
        // same click returns false.
        StatWidget widget = new StatWidget(0, 0, slot(1), 2);
        EvAllocationOverlay overlay = new EvAllocationOverlay(widget);
        // The HP vertex sits at (67, 10.5); its + button is 6 px right of it, 12 px below.
        assertTrue(overlay.handleClick(73, 22, 0));
        // One click on HP's + button moves 4 points: HP becomes 4, and the pool becomes 10 - 4 = 6
        // on both server and client.
        assertEquals(4, slot(1).getEvs().getOrDefault(Stats.HP));
        assertEquals(6, EvPool.getPoints(dev));
        assertEquals(6, ClientEvPoolState.pool);

        widget.setStatTabIndex(0);
        assertFalse(overlay.handleClick(73, 22, 0), "other tabs leave clicks to the widget");
    }

    @Test
    void allocationKeepsCapsAndRefundsWhatIsLowered() {
        Pokemon pokemon = slot(3);
        host.run("evpool add Dev 100");
        // HP 252 plus attack 228 makes 480. A request of 252 into index 2, defence, therefore gets
        // only 30, and the pool drops from 100 to 70.
        host.run("evpool evs set Dev 3 hp 252");
        host.run("evpool evs set Dev 3 atk 228");
        EvPoolServerHandler.handleAllocate(new EvAllocatePacket(pokemon.getUuid(), 2, 252), dev);
        assertEquals(30, pokemon.getEvs().getOrDefault(Stats.DEFENCE), "only 30 left under the total cap");
        assertEquals(70, EvPool.getPoints(dev));

        // A negative amount on index 1, attack, takes it from 228 to 0 and refunds all 228: 70 +
        // 228 = 298.
        EvPoolServerHandler.handleAllocate(new EvAllocatePacket(pokemon.getUuid(), 1, -5), dev);
        assertEquals(0, pokemon.getEvs().getOrDefault(Stats.ATTACK));
        assertEquals(298, EvPool.getPoints(dev), "lowering refunds exactly what is removed");

        EvPoolServerHandler.handleAllocate(new EvAllocatePacket(pokemon.getUuid(), 6, 10), dev);
        EvPoolServerHandler.handleAllocate(new EvAllocatePacket(new Pokemon().getUuid(), 3, 10), dev);
        assertEquals(298, EvPool.getPoints(dev), "a bad stat index or a Pokémon outside the party is ignored");

        host.run("evpool set Dev 2");
        // With the balance set to 2, a request of 100 into index 3, speed, grants 2 and empties
        // the pool.
        EvPoolServerHandler.handleAllocate(new EvAllocatePacket(pokemon.getUuid(), 3, 100), dev);
        assertEquals(2, pokemon.getEvs().getOrDefault(Stats.SPEED), "an increase stops at the balance");
        assertEquals(0, EvPool.getPoints(dev));
    }

    @Test
    void thePoolIsSavedWithThePlayerData() {
        host.run("evpool add Dev 9");
        var data = Cobblemon.INSTANCE.getPlayerDataManager();
        // Round-trips the generic player data through JSON, then reads the pool back from the
        // extra-data key the mod uses.
        com.google.gson.JsonObject saved = data.getGenericData(dev).toJson();
        var restored = com.cobblemon.mod.common.api.storage.player.GeneralPlayerData.fromJson(saved);
        var pool = (syvinia.minecraft.mod.cobbleeffortvr.pool.EvPoolExtension) restored.getExtraData().get("cobbleeffortvr_ev_pool");
        assertEquals(9, pool.getPoints());
    }
}
