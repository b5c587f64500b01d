// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** A kind of Pokémon. */
public class Species {
    private final ResourceLocation resourceIdentifier;
    private final String name;

    public Species(ResourceLocation resourceIdentifier, String name) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = name;
    }

    public ResourceLocation getResourceIdentifier() { return resourceIdentifier; }
    public String getName() { return name; }

    public MutableComponent getTranslatedName() {
        return Component.translatable(resourceIdentifier.getNamespace() + ".species." + resourceIdentifier.getPath() + ".name");
    }
}
