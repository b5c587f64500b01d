// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** An entity with health, attributes and items in its hands. */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private float health = 20.0F;
    public float yBodyRotO, yHeadRotO;
    public int hurtTime;
    public float attackAnim;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttribute(Attributes.MAX_HEALTH).getBaseValue(); }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }

    /** The entity's instance of the attribute, made on first use. */
    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute gets an instance here, while Minecraft returns null for one the entity
        // type does not have.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { setItemInHand(InteractionHand.MAIN_HAND, stack); }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean isBaby() { return false; }
    public boolean isSleeping() { return false; }
    /**
     * Only compares levels in this stub; Minecraft casts a ray between the eyes and checks for
     * blocks.
     */
    public boolean hasLineOfSight(Entity entity) { return entity.level() == level(); }
    protected void doPush(Entity entity) { }
    public void knockback(double strength, double x, double z) { }

    public void setPose(Pose pose) { }
}
