// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import java.util.HashSet;
import java.util.Set;

/** A kind of Pokémon. */
public class Species {
    private final ResourceLocation resourceIdentifier;
    private final String name;
    private final FormData standardForm;
    private final Set<String> labels = new HashSet<>();

    public Species(ResourceLocation resourceIdentifier, String name, FormData standardForm) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = name;
        this.standardForm = standardForm;
    }

    public ResourceLocation getResourceIdentifier() { return resourceIdentifier; }
    public String getName() { return name; }
    public Set<String> getLabels() { return labels; }

    /** The form that the aspects pick; only the standard form here. */
    public FormData getForm(Set<String> aspects) { return standardForm; }

    public MutableComponent getTranslatedName() {
        return Component.translatable(resourceIdentifier.getNamespace() + ".species." + resourceIdentifier.getPath() + ".name");
    }
}
