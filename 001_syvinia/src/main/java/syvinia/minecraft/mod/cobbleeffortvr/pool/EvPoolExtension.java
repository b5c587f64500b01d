/*
 * Serializable holder for one player's pool, stored by Cobblemon under KEY. Its JSON carries the
 * extension name and the points value, and setPoints keeps points non-negative.
 */
package syvinia.minecraft.mod.cobbleeffortvr.pool;

import com.cobblemon.mod.common.api.storage.player.PlayerDataExtension;
import com.google.gson.JsonObject;

public class EvPoolExtension implements PlayerDataExtension {

    public static final String KEY = "cobbleeffortvr_ev_pool";
    private static final String POINTS_KEY = "points";

    private int points = 0;

    public int getPoints() { return points; }
    public void setPoints(int value) { this.points = Math.max(0, value); }

    @Override
    public String name() { return KEY; }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty(PlayerDataExtension.Companion.getNAME_KEY(), KEY);
        json.addProperty(POINTS_KEY, points);
        return json;
    }

    @Override
    public PlayerDataExtension deserialize(JsonObject json) {
        // When the JSON has no points entry, the current value stays (0 for a new instance), and
        // the same instance is returned.
        if (json.has(POINTS_KEY)) points = json.get(POINTS_KEY).getAsInt();
        return this;
    }
}
