/*
 * A stationary shop NPC whose stock, persistence and dialogue depend on its CIVMerchantKind. Its
 * CobbleDollars shop is built by CIVMerchantShops.create when the entity is constructed and again
 * on load. The black-market kind instead keeps its saved shop and rebuilds it from tick whenever
 * game time reaches nextBlackMarketRefresh. The arcade kind keeps a list of collateral entries
 * that tick prunes by in-game day and the save methods write to NBT. getDialogueId and
 * startDialogueWith pass each player through quest hooks in a fixed priority before the parent
 * dialogue runs.
 */
package com.garlania.civ.entity.merchant;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.decorative.CIVLapilazServiceDialogueSetup;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVHoopaDungeonSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVSafariZoneSideQuestSetup;

import fr.harmex.cobbledollars.common.CobbleDollars;
import fr.harmex.cobbledollars.common.client.config.ClientShopConfig;
import fr.harmex.cobbledollars.common.world.entity.villager.CobbleDollarsProfessions;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CIVMerchantEntity extends CIVNPCEntity implements CobbleDollarsShopHolder, VillagerDataHolder, Npc {
    private static final String NEXT_REFRESH_TAG = "CIVNextShopRefresh";
    private static final String ARCADE_COLLATERAL_TAG = "CIVArcadeCollateral";
    /**
     * One in-game day in ticks. It is the black-market refresh interval and also the cap on how
     * far ahead a loaded refresh deadline may lie.
     */
    private static final long BLACK_MARKET_REFRESH_TICKS = 24000L;
    /**
     * Synced to clients. defineSynchedData gives it a default of plains type, the cobble merchant
     * profession and level 1.
     */
    private static final EntityDataAccessor<VillagerData> VILLAGER_DATA = SynchedEntityData.defineId(
            CIVMerchantEntity.class,
            EntityDataSerializers.VILLAGER_DATA
    );

    private final CIVMerchantKind kind;
    /**
     * Insertion-ordered set of players with the shop open. getTradingPlayers returns this object
     * itself, so outside code changes it directly.
     */
    private final Set<Player> tradingPlayers = new LinkedHashSet<>();
    /**
     * Filled only for the ARCADE kind, because every mutator and query returns early for other
     * kinds.
     */
    private final List<ArcadeCollateralEntry> arcadeCollateral = new ArrayList<>();
    private CobbleDollarsShopHolder.ShopRef shopRef;
    private CobbleDollarsShopHolder.BankRef bankRef;
    /**
     * Absolute game time of the next black-market reroll. It starts at 0, so a new black market
     * rebuilds its stock on its first server tick unless a load sets this field.
     */
    private long nextBlackMarketRefresh;

    /**
     * The shop is rolled from the entity's random source. The bank ref comes from the client shop
     * config on the client and from the CobbleDollars bank config on the server, cast through
     * Object to the holder's BankRef type.
     */
    public CIVMerchantEntity(final EntityType<? extends CIVMerchantEntity> entityType, final Level level, final CIVMerchantKind kind) {
        super(entityType, level);
        this.kind = kind;
        if (kind == CIVMerchantKind.ARCADE) {
            this.setCustomName(Component.translatable("entity.incandescentveritycore.merchant_arcade"));
            this.setCustomNameVisible(true);
        }
        this.shopRef = new CobbleDollarsShopHolder.ShopRef.Inline(CIVMerchantShops.create(kind, this.getRandom()));
        this.bankRef = level.isClientSide() ? ClientShopConfig.INSTANCE.getBankRef() : (CobbleDollarsShopHolder.BankRef) (Object) CobbleDollars.INSTANCE.getBankConfig().getBank();
    }

    public CIVMerchantKind kind() {
        return kind;
    }

    /**
     * Returns an unmodifiable copy, so changes must go through the add and remove methods.
     */
    public List<ArcadeCollateralEntry> arcadeCollateral() { return List.copyOf(arcadeCollateral); }
    public void addArcadeCollateral(final ArcadeCollateralEntry entry) { if (kind == CIVMerchantKind.ARCADE) arcadeCollateral.add(entry); }

    /**
     * Removes the first entry whose id matches and returns it. Returns null when nothing matches
     * or the kind is not ARCADE.
     */
    public ArcadeCollateralEntry removeArcadeCollateral(final UUID collateralId) {
        if (kind != CIVMerchantKind.ARCADE) return null;
        for (int index = 0; index < arcadeCollateral.size(); index++) if (arcadeCollateral.get(index).id().equals(collateralId)) return arcadeCollateral.remove(index);
        return null;
    }

    public ArcadeCollateralEntry findArcadeCollateral(final UUID collateralId) {
        if (kind != CIVMerchantKind.ARCADE) return null;
        return arcadeCollateral.stream().filter(entry -> entry.id().equals(collateralId)).findFirst().orElse(null);
    }
    /**
     * True only if the player owns an entry pledged on exactly this day number.
     */
    public boolean hasArcadePledgeToday(final UUID playerId, final long day) {
        return kind == CIVMerchantKind.ARCADE && arcadeCollateral.stream().anyMatch(entry -> entry.ownerId().equals(playerId) && entry.pledgedDay() == day);
    }
    /**
     * An entry expires five days after its pledge; for example, one pledged on day 10 is removed
     * once day reaches 15. The return value tells the caller whether anything was removed.
     */
    public boolean removeExpiredArcadeCollateral(final long day) {
        if (kind != CIVMerchantKind.ARCADE) return false;
        return arcadeCollateral.removeIf(entry -> day - entry.pledgedDay() >= 5L);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VILLAGER_DATA, new VillagerData(VillagerType.PLAINS, CobbleDollarsProfessions.COBBLE_MERCHANT, 1));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }
        if (this.getTags().contains("civ_restaurant_shop_session")) {
            if (!CIVGroundGymChapterSetup.isRestaurantShopSession(this.getUUID())) {
                this.discard();
            }
            return;
        }

        this.getNavigation().stop();
        final Vec3 velocity = this.getDeltaMovement();
        this.setDeltaMovement(0.0, velocity.y, 0.0);
        if (this.shouldAutoResetPosition() && this.tickCount % 100 == 0) {
            final BlockPos home = kind.homePosition();
            if (this.needsPositionReset(home)) {
                this.resetPosition(home);
            }
        }
        if (kind == CIVMerchantKind.BLACK_MARKET && this.level().getGameTime() >= nextBlackMarketRefresh) {
            refreshBlackMarket();
        }
        // Runs once a second. The day number is whole days of game time; for example, game time
        // 50000 gives day 2.
        if (kind == CIVMerchantKind.ARCADE && this.tickCount % 20 == 0) {
            final long day = this.level().getGameTime() / 24000L;
            if (removeExpiredArcadeCollateral(day)) ArcadeCollateralService.broadcastUpdate(this, null, "");
        }
    }

    /**
     * Rerolls the stock and sets the next deadline one day ahead. It then closes each open trading
     * screen and empties the set, so no player keeps a screen showing the replaced shop. The loop
     * runs over a copy, so it does not depend on whether closing a screen edits tradingPlayers.
     */
    public void refreshBlackMarketNow() {
        if (kind != CIVMerchantKind.BLACK_MARKET || this.level().isClientSide()) {
            return;
        }
        this.shopRef = new CobbleDollarsShopHolder.ShopRef.Inline(CIVMerchantShops.create(kind, this.getRandom()));
        this.nextBlackMarketRefresh = this.level().getGameTime() + BLACK_MARKET_REFRESH_TICKS;
        for (final Player player : Set.copyOf(this.tradingPlayers)) {
            player.closeContainer();
        }
        this.tradingPlayers.clear();
        CIVCoreMod.LOGGER.info("[Merchant] Refreshed black market shop; next refresh at {}", this.nextBlackMarketRefresh);
    }

    private void refreshBlackMarket() {
        refreshBlackMarketNow();
    }

    /**
     * Returns 0 for other kinds, and 0 instead of a negative number once the deadline has passed.
     */
    public long getBlackMarketRefreshTicksRemaining() {
        if (kind != CIVMerchantKind.BLACK_MARKET) {
            return 0L;
        }
        return Math.max(0L, this.nextBlackMarketRefresh - this.level().getGameTime());
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.merchant_" + kind.id());
    }

    @Override
    public String getDialogueId(final ServerPlayer player) {
        String tourDialogueId = CIVFacilityAdventureQuestSetup.getShopTourDialogueId(player, kind);
        if (tourDialogueId != null) {
            return tourDialogueId;
        }
        String dailyDialogueId = CIVDailyCommissionSetup.getMerchantDialogueId(player, kind);
        if (dailyDialogueId != null) {
            return dailyDialogueId;
        }
        if (kind == CIVMerchantKind.FOOD) {
            String restaurantDialogueId = CIVGroundGymChapterSetup.getRestaurantMerchantDialogueId(player);
            if (restaurantDialogueId != null) {
                return restaurantDialogueId;
            }
        }
        if (kind == CIVMerchantKind.SAFARI) {
            String questDialogueId = CIVSafariZoneSideQuestSetup.getTicketSellerDialogueId(player);
            if (questDialogueId != null) {
                return questDialogueId;
            }
        }
        if (kind == CIVMerchantKind.HOOPA) {
            String questDialogueId = CIVHoopaDungeonSideQuestSetup.getTicketSellerDialogueId(player);
            if (questDialogueId != null) {
                return questDialogueId;
            }
        }
        return CIVLapilazServiceDialogueSetup.getMerchantDialogueId(player, kind);
    }

    @Override
    public void startDialogueWith(final ServerPlayer player) {
        // For a non-creative player at the black market, the ice gym handler can consume the
        // interaction, and then no dialogue starts.
        if (kind == CIVMerchantKind.BLACK_MARKET
                && !player.isCreative()
                && CIVIceGymChapterSetup.handleBlackMarketActorInteraction(player)) {
            return;
        }
        if (this.canDialogueWith(player)) {
            CIVFacilityAdventureQuestSetup.handleShopTourInteraction(player, kind);
        }
        super.startDialogueWith(player);
    }

    public VillagerData getVillagerData() {
        return this.entityData.get(VILLAGER_DATA);
    }

    public void setVillagerData(final VillagerData data) {
        this.entityData.set(VILLAGER_DATA, data);
    }

    public ShopRef getShopRef() {
        return shopRef;
    }

    public void setShopRef(final ShopRef shopRef) {
        this.shopRef = shopRef;
    }

    public BankRef getBankRef() {
        return bankRef;
    }

    public void setBankRef(final BankRef bankRef) {
        this.bankRef = bankRef;
    }

    public UUID getMerchantUUID() {
        return this.getUUID();
    }

    public void setMerchantUUID(final UUID uuid) {
        // The merchant UUID always follows the entity UUID.
    }

    @Override
    public Set<Player> getTradingPlayers() {
        return tradingPlayers;
    }

    /**
     * Replaces the contents in place, so the object returned by getTradingPlayers stays the same.
     */
    public void setTradingPlayers(final Set<Player> players) {
        this.tradingPlayers.clear();
        this.tradingPlayers.addAll(players);
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (kind == CIVMerchantKind.BLACK_MARKET) {
            saveShopAndBank(tag, this.registryAccess());
            tag.putLong(NEXT_REFRESH_TAG, nextBlackMarketRefresh);
        }
        if (kind == CIVMerchantKind.ARCADE) {
            final ListTag list = new ListTag(); arcadeCollateral.forEach(entry -> list.add(entry.save())); tag.put(ARCADE_COLLATERAL_TAG, list);
        }
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (kind == CIVMerchantKind.BLACK_MARKET) {
            readShopAndBank(tag, this.registryAccess());
            final long savedRefresh = tag.getLong(NEXT_REFRESH_TAG);
            final long now = this.level().getGameTime();
            if (savedRefresh <= now) {
                this.nextBlackMarketRefresh = now;
            } else if (savedRefresh - now > BLACK_MARKET_REFRESH_TICKS) {
                this.nextBlackMarketRefresh = now + BLACK_MARKET_REFRESH_TICKS;
            } else {
                this.nextBlackMarketRefresh = savedRefresh;
            }
        } else {
            this.shopRef = new CobbleDollarsShopHolder.ShopRef.Inline(CIVMerchantShops.create(kind, this.getRandom()));
            this.bankRef = this.level().isClientSide() ? ClientShopConfig.INSTANCE.getBankRef() : (CobbleDollarsShopHolder.BankRef) (Object) CobbleDollars.INSTANCE.getBankConfig().getBank();
        }
        arcadeCollateral.clear();
        if (kind == CIVMerchantKind.ARCADE) {
            // Entries of any type other than the NBT compound type are not read.
            final ListTag list = tag.getList(ARCADE_COLLATERAL_TAG, Tag.TAG_COMPOUND);
            for (int index = 0; index < list.size(); index++) {
                // The current day number is passed to load. Entries for which load returns null
                // are skipped.
                final ArcadeCollateralEntry entry = ArcadeCollateralEntry.load(list.getCompound(index), this.level().getGameTime() / 24000L);
                if (entry != null) arcadeCollateral.add(entry);
            }
        }
    }
}
