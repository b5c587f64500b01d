// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.player;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A player's general Cobblemon data; here only the extensions that mods keep in it. */
public class GeneralPlayerData implements InstancedPlayerData {
    private final UUID uuid;
    private final Map<String, PlayerDataExtension> extraData = new HashMap<>();
    private boolean starterSelected;
    private boolean starterLocked;
    private UUID starterUUID;

    public GeneralPlayerData(UUID uuid) { this.uuid = uuid; }

    @Override public UUID getUuid() { return uuid; }

    public Map<String, PlayerDataExtension> getExtraData() { return extraData; }

    public boolean getStarterSelected() { return starterSelected; }
    /** The chosen starter, or null. */
    public UUID getStarterUUID() { return starterUUID; }
    public void setStarterSelected(boolean starterSelected) { this.starterSelected = starterSelected; }
    public void setStarterUUID(UUID starterUUID) { this.starterUUID = starterUUID; }
    public boolean getStarterLocked() { return starterLocked; }
    public void setStarterLocked(boolean starterLocked) { this.starterLocked = starterLocked; }

    /** Sends this data to the player's client; the client has no Cobblemon screens here. */
    public void sendToPlayer(ServerPlayer player) {}

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", uuid.toString());
        JsonObject extra = new JsonObject();
        extraData.forEach((name, extension) -> extra.add(name, extension.serialize()));
        json.add("extraData", extra);
        return json;
    }

    /** Reads saved data back; each extension through the class registered for its name. */
    public static GeneralPlayerData fromJson(JsonObject json) {
        GeneralPlayerData data = new GeneralPlayerData(UUID.fromString(json.get("uuid").getAsString()));
        JsonObject extra = json.getAsJsonObject("extraData");
        for (String name : extra.keySet()) {
            JsonObject saved = extra.getAsJsonObject(name);
            String registered = saved.has(PlayerDataExtension.Companion.getNAME_KEY())
                    ? saved.get(PlayerDataExtension.Companion.getNAME_KEY()).getAsString() : name;
            Class<? extends PlayerDataExtension> type = PlayerDataExtensionRegistry.INSTANCE.get(registered);
            if (type == null) continue;
            try {
                data.extraData.put(name, type.getDeclaredConstructor().newInstance().deserialize(saved));
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new IllegalStateException("Cannot read player data extension " + registered, e);
            }
        }
        return data;
    }
}
