package com.garlania.example;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

/** 003's config options, as the loaded mod registered them. */
final class CIVOptions {
    private CIVOptions() {}

    /** The boolean option whose path ends with the name. */
    static ModConfigSpec.BooleanValue option(String name) {
        return (ModConfigSpec.BooleanValue) ModList.get().getModContainerById("incandescentveritycore").orElseThrow().getConfigs().get(0)
                .getSpec().getValues().stream().filter(value -> value.getPath().endsWith(name)).findFirst().orElseThrow();
    }
}
