// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    public abstract void sendSystemMessage(Component message);

    /** Shown above the hotbar when overlay, else in chat; printed here. */
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message); }

    public Inventory getInventory() { return inventory; }

    /** Adds the stack to the inventory; true if all of it fit. */
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack into the level as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        if (level() instanceof ServerLevel serverLevel) serverLevel.addFreshEntity(entity);
        return entity;
    }

    public boolean isCreative() { return false; }
    public boolean isSpectator() { return false; }
    public boolean hasInfiniteMaterials() { return isCreative(); }

    /** True if the player's server grants at least this permission level. */
    public boolean hasPermissions(int level) {
        MinecraftServer server = getServer();
        return server != null && server.getProfilePermissions(gameProfile) >= level;
    }

    public void closeContainer() { containerMenu = inventoryMenu; }
}
