// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api;

import com.gitlab.srcmc.rctapi.api.battle.BattleManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One API instance per mod id, each with its own battle manager. */
public class RCTApi {
    private static final Map<String, RCTApi> INSTANCES = new ConcurrentHashMap<>();

    private final BattleManager battleManager = new BattleManager();

    public static RCTApi initInstance(String modId) {
        return INSTANCES.computeIfAbsent(modId, id -> new RCTApi());
    }

    public static RCTApi getInstance(String modId) { return INSTANCES.get(modId); }

    public static Set<Map.Entry<String, RCTApi>> getInstances() { return INSTANCES.entrySet(); }

    public BattleManager getBattleManager() { return battleManager; }
}
