// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A kind of entity: makes its entities through its factory. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = vanilla("player", 0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", 0.25F, 0.25F);
    public static final EntityType<Mob> EVOKER = vanilla("evoker", 0.6F, 1.95F);
    public static final EntityType<Mob> PILLAGER = vanilla("pillager", 0.6F, 1.95F);
    public static final EntityType<Mob> VINDICATOR = vanilla("vindicator", 0.6F, 1.95F);
    public static final EntityType<Mob> WITCH = vanilla("witch", 0.6F, 1.95F);

    private final EntityFactory<T> factory;
    private final float width, height;
    private final String id;

    /** A vanilla type without a factory, registered under its minecraft id. */
    private static <T extends Entity> EntityType<T> vanilla(String id, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), new EntityType<T>(null, width, height, id));
    }

    private EntityType(EntityFactory<T> factory, float width, float height, String id) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    /** The translated name under "entity." and the registry id; the build id while unregistered. */
    public Component getDescription() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return key == null ? Component.literal(id) : Component.translatable(key.toLanguageKey("entity"));
    }

    /** A new entity of this type, not yet added to the level; null for types without a factory. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    /** Makes an entity at the centre of the block's bottom and adds it to the level. */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) return null;
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> build(String id) { return new EntityType<>(factory, width, height, id); }
    }
}
