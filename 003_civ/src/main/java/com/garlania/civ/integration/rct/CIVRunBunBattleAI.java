/*
 * Wraps another BattleAI, passing choices and health updates through to it, and edits the move it
 * returns to control gimmick use. Per-battle flags reset whenever the battle id changes, so one
 * instance can serve several battles in turn; choose is synchronized because it mutates those
 * flags. In designated mode only Pokémon whose original has the G-Max factor may Dynamax, and they
 * Dynamax on their first move that has no gimmick. Any gimmick the moveset does not allow is
 * stripped, and a second Terastallization in a battle is removed.
 */
package com.garlania.civ.integration.rct;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

import java.util.Objects;
import java.util.UUID;

/**
 * Wraps a battle AI and limits its gimmick use: gimmicks the moveset does not offer are dropped,
 * and Dynamax and Terastallization are used at most once per battle.
 */
public final class CIVRunBunBattleAI implements BattleAI {
	private final BattleAI delegate;
	/**
	 * When true, only Pokémon whose original Pokémon has the G-Max factor count as designated and
	 * may Dynamax.
	 */
	private final boolean allowDesignatedDynamax;
	/**
	 * Id of the battle that the two flags below belong to; it is null before the first call.
	 */
	private UUID battleId;
	private boolean dynamaxUsed;
	private boolean terastallizationUsed;

	public CIVRunBunBattleAI(BattleAI delegate, boolean allowDesignatedDynamax) {
		this.delegate = delegate;
		this.allowDesignatedDynamax = allowDesignatedDynamax;
	}

	@Override
	public synchronized ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle,
	        BattleSide side, ShowdownMoveset moveset, boolean forceSwitch) {
		// This must run first so flags from an earlier battle never carry into this one.
		resetForBattle(battle);
		// Empty or fainted slots pass unless a switch is forced.
		if (!forceSwitch && (active == null || moveset == null || !active.hasPokemon()
				|| !active.isAlive() || active.isGone())) return PassActionResponse.INSTANCE;
		boolean designated = isDesignatedDynamaxPokemon(active);
		// Only the designated Pokémon may Dynamax, and only once per battle.
		if (allowDesignatedDynamax && moveset != null) {
			// This overwrites the moveset's Dynamax flag, so removeUnavailableGimmick later strips
			// Dynamax from non-designated Pokémon and after the first use.
			moveset.setCanDynamax(designated && !dynamaxUsed);
		}
		ShowdownActionResponse response = delegate.choose(active, battle, side, moveset, forceSwitch);
		if (!forceSwitch && moveset == null && response instanceof SwitchActionResponse) {
			return PassActionResponse.INSTANCE;
		}
		// The designated Pokémon Dynamaxes on its first move if no other gimmick was chosen.
		if (designated && !dynamaxUsed && response instanceof MoveActionResponse move
				&& move.getGimmickID() == null) {
			move.setGimmickID(ShowdownMoveset.Gimmick.DYNAMAX.getId());
		}
		if (response instanceof MoveActionResponse move) {
			// Drop gimmicks the moveset does not allow and track the once-per-battle ones.
			removeUnavailableGimmick(move, moveset);
			String gimmickId = move.getGimmickID();
			if (ShowdownMoveset.Gimmick.DYNAMAX.getId().equals(gimmickId)) {
				// In designated mode a non-designated Dynamax is stripped; otherwise the first
				// Dynamax marks the flag.
				if (allowDesignatedDynamax && !designated) move.setGimmickID(null);
				else dynamaxUsed = true;
			} else if (ShowdownMoveset.Gimmick.TERASTALLIZATION.getId().equals(gimmickId)) {
				if (terastallizationUsed) move.setGimmickID(null);
				else terastallizationUsed = true;
			}
		}
		return response;
	}

	@Override
	public void onHealthChange(BattleHealthChangePacket packet) {
		delegate.onHealthChange(packet);
	}

	/**
	 * False whenever designated mode is off, so no Pokémon Dynamaxes automatically then.
	 */
	private boolean isDesignatedDynamaxPokemon(ActiveBattlePokemon active) {
		return allowDesignatedDynamax && active != null && active.getBattlePokemon() != null
				&& active.getBattlePokemon().getOriginalPokemon().getGmaxFactor();
	}

	/**
	 * Unknown gimmick ids are kept, and with no moveset every gimmick is dropped. Z-Power counts
	 * only with a non-empty Z-move list, and Terastallization only with a non-null tera option.
	 */
	private static void removeUnavailableGimmick(MoveActionResponse move, ShowdownMoveset moveset) {
		String gimmickId = move.getGimmickID();
		if (gimmickId == null) return;
		boolean available;
		if (moveset == null) {
			available = false;
		} else if (ShowdownMoveset.Gimmick.MEGA_EVOLUTION.getId().equals(gimmickId)) {
			available = moveset.getCanMegaEvo();
		} else if (ShowdownMoveset.Gimmick.ULTRA_BURST.getId().equals(gimmickId)) {
			available = moveset.getCanUltraBurst();
		} else if (ShowdownMoveset.Gimmick.Z_POWER.getId().equals(gimmickId)) {
			available = moveset.getCanZMove() != null && !moveset.getCanZMove().isEmpty();
		} else if (ShowdownMoveset.Gimmick.DYNAMAX.getId().equals(gimmickId)) {
			available = moveset.getCanDynamax();
		} else if (ShowdownMoveset.Gimmick.TERASTALLIZATION.getId().equals(gimmickId)) {
			available = moveset.getCanTerastallize() != null;
		} else {
			available = true;
		}
		if (!available) move.setGimmickID(null);
	}

	/**
	 * A null battle has its own id of null, so moving between a real battle and null also resets
	 * the flags.
	 */
	private void resetForBattle(PokemonBattle battle) {
		UUID current = battle == null ? null : battle.getBattleId();
		if (!Objects.equals(battleId, current)) {
			battleId = current;
			dynamaxUsed = false;
			terastallizationUsed = false;
		}
	}
}
