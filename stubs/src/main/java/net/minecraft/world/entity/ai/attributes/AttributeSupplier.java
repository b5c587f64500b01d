// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

/** The base values of an entity type's attributes. */
public class AttributeSupplier {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public Builder add(Attribute attribute, double value) { return this; }

        public AttributeSupplier build() { return new AttributeSupplier(); }
    }
}
