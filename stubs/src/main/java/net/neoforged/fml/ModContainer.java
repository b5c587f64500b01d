// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** One loaded mod: its id, the folder its resources are in, and the configs it registered. */
public class ModContainer {
    private final String modId;
    private final Path root;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, Path root) {
        this.modId = modId;
        this.root = root;
    }

    public String getModId() { return modId; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) { configs.add(new ModConfig(type, spec)); }

    /** The registered configs, for the loader to post their loading events. */
    public List<ModConfig> getConfigs() { return configs; }

    /** The mod's info, its owning file and that file are all this container here. */
    public ModContainer getModInfo() { return this; }
    public ModContainer getOwningFile() { return this; }
    public ModContainer getFile() { return this; }

    /** The path of a resource inside the mod's file. */
    public Path findResource(String path) { return root.resolve(path); }
}
