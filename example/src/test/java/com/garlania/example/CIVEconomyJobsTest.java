package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.barto.cobblemonminigames.arcade.economy.CoinEconomy;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.integration.beyonddimensions.CIVBeyondDimensions;
import com.garlania.civ.network.ArcadeCollateralActionPacket;
import com.garlania.civ.quest.decorative.CIVTrainerHomeInnDialogueSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.nbp.cobblemon_smartphone.api.SmartphoneAction;
import com.nbp.cobblemon_smartphone.api.SmartphoneActionRegistry;
import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.shelmarow.mine_chat.chat.screen.MineChatGlobeScreen;

import org.arcadia.arc_quest.api.event.quest.QuestCompletedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.junit.jupiter.api.Test;

/** 003's jobs that pass through the other mods: money, arcade coins, MineChat, Beyond Dimensions, the phone. */
class CIVEconomyJobsTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    /** The choice of the dialogue's start node with this id. */
    private static DialogueNode.Choice choice(String dialogueId, String choiceId) {
        return DialogueRegistry.INSTANCE.get(dialogueId).getNode("start").choices().stream()
                .filter(choice -> choice.id().equals(choiceId)).findFirst().orElseThrow();
    }

    /** Takes the choice as the dialogue runs it: its events, with no NPC entity at hand. */
    private void take(DialogueNode.Choice choice) {
        choice.events().forEach(event -> event.accept(dev, null));
    }

    private BigInteger balance() {
        return PlayerExtensionKt.getCobbleDollars(dev);
    }

    @Test
    void theInnsStayTakesItsPriceAndIsRefusedWithoutIt() {
        String inn = CIVTrainerHomeInnDialogueSetup.DIALOGUE_ID;
        DialogueNode.Choice rest = choice(inn, "rest");
        DialogueNode.Choice restInsufficient = choice(inn, "rest_insufficient");
        BigInteger balanceBefore = balance();
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        long dayBefore = host.server().overworld().getDayTime();
        try {
            PlayerExtensionKt.setCobbleDollars(dev, BigInteger.valueOf(9_999));
            assertFalse(rest.condition().test(dev, null));
            assertTrue(restInsufficient.condition().test(dev, null));
            assertEquals("insufficient", restInsufficient.target());
            // Taken anyway (it was shown before the money went), the stay checks the balance again.
            take(rest);
            assertEquals(BigInteger.valueOf(9_999), balance());

            PlayerExtensionKt.setCobbleDollars(dev, BigInteger.valueOf(25_000));
            assertTrue(rest.condition().test(dev, null));
            assertFalse(restInsufficient.condition().test(dev, null));
            host.server().overworld().setDayTime(30_000);
            take(rest);
            assertEquals(BigInteger.valueOf(15_000), balance());
            // The stay resolves 40 ticks later: the next morning, in one of the inn's rooms.
            host.tick(41);
            assertEquals(48_000, host.server().overworld().getDayTime());
            assertEquals(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, dev.level().dimension());
            List<Vec3> rooms = List.of(WorldUtils.trainerHomeInnRoom1LapilazCity, WorldUtils.trainerHomeInnRoom2LapilazCity)
                    .stream().map(Vec3::atBottomCenterOf).toList();
            assertTrue(rooms.contains(dev.position()), dev.position().toString());
        } finally {
            PlayerExtensionKt.setCobbleDollars(dev, balanceBefore);
            host.server().overworld().setDayTime(dayBefore);
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }

    @Test
    void buyingBackAPledgedPokemonTakesTheArcadeCoins() {
        ServerLevel level = dev.serverLevel();
        CIVMerchantEntity merchant = (CIVMerchantEntity) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "merchant_arcade")).create(level);
        merchant.setPos(dev.position().add(2, 0, 0));
        level.addFreshEntity(merchant);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(dev);
        Pokemon pledged = new Pokemon();
        pledged.setSpecies(PokemonSpecies.INSTANCE.getByName("bulbasaur"));
        pledged.setLevel(30);
        party.add(pledged);
        try {
            // Dev pledges a Bulbasaur from the collateral screen; the price is paid into a coin case.
            PacketDistributor.sendToServer(new ArcadeCollateralActionPacket(ArcadeCollateralActionPacket.PLEDGE,
                    merchant.getUUID(), pledged.getUuid()));
            host.tick(1);
            assertEquals(1, merchant.arcadeCollateral().size());
            UUID entry = merchant.arcadeCollateral().get(0).id();
            long price = merchant.arcadeCollateral().get(0).purchasePrice(dev.getUUID());
            long paid = CoinEconomy.INSTANCE.countArcadeCoins(dev);
            assertTrue(paid > 0 && paid < price, paid + " of " + price);

            // Short of the price, nothing changes.
            PacketDistributor.sendToServer(new ArcadeCollateralActionPacket(ArcadeCollateralActionPacket.PURCHASE, merchant.getUUID(), entry));
            host.tick(1);
            assertEquals(paid, CoinEconomy.INSTANCE.countArcadeCoins(dev));
            assertEquals(1, merchant.arcadeCollateral().size());

            // With the rest in coins he buys it back: the coin items and the case's coins are taken.
            dev.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_coin")), (int) (price - paid)));
            assertEquals(price, CoinEconomy.INSTANCE.countArcadeCoins(dev));
            PacketDistributor.sendToServer(new ArcadeCollateralActionPacket(ArcadeCollateralActionPacket.PURCHASE, merchant.getUUID(), entry));
            host.tick(1);
            assertEquals(0, CoinEconomy.INSTANCE.countArcadeCoins(dev));
            assertTrue(merchant.arcadeCollateral().isEmpty());
            assertNotNull(party.get(pledged.getUuid()));
        } finally {
            Pokemon back = party.get(pledged.getUuid());
            if (back != null) party.remove(back);
            for (int slot = 0; slot < dev.getInventory().getContainerSize(); slot++) {
                ResourceLocation item = BuiltInRegistries.ITEM.getKey(dev.getInventory().getItem(slot).getItem());
                if (item.getNamespace().equals("cobblemonminigames")) dev.getInventory().setItem(slot, ItemStack.EMPTY);
            }
            merchant.discard();
        }
    }

    @Test
    void finishingTheNurseRequestSendsItsMineChatMessage() {
        BoolData sent = CIVPlayerDataManager.sentNursePartnerReminder;
        List<BoolData> scenes = List.of(CIVPlayerDataManager.displayXiaoYao7LapilazCity,
                CIVPlayerDataManager.displaySceneMiraidonNerfLapilazCity, CIVPlayerDataManager.displaySceneKoraidonNerfLapilazCity);
        boolean sentBefore = sent.get(dev);
        List<Boolean> scenesBefore = scenes.stream().map(scene -> scene.get(dev)).toList();
        sent.put(dev, false);
        try {
            NeoForge.EVENT_BUS.post(new QuestCompletedEvent(dev, ResourceLocation.parse(CIVNurseRequestSideQuestSetup.QUEST_ID)));
            // The flag is set only once MineChat took the registered dialog.
            assertTrue(sent.get(dev));
        } finally {
            sent.put(dev, sentBefore);
            for (int i = 0; i < scenes.size(); i++) scenes.get(i).put(dev, scenesBefore.get(i));
        }
    }

    @Test
    void devGotOneBeyondDimensionsNetAtFirstJoinAndNoSecond() {
        DimensionsNet net = DimensionsNet.getNetFromPlayer(dev);
        assertNotNull(net);
        CIVBeyondDimensions.addBeyondDimensionNet(dev);
        assertSame(net, DimensionsNet.getNetFromPlayer(dev));
    }

    @Test
    void thePhonesMineChatAppOpensItsScreen() {
        // The game has MineChat installed beside the mods; the app needs it.
        if (!ModList.get().isLoaded("mine_chat")) ModList.get().add(new ModContainer("mine_chat", Path.of(".")));
        Minecraft client = Minecraft.getInstance();
        client.setScreen(null);
        SmartphoneAction app = SmartphoneActionRegistry.INSTANCE.getEnabledActions().stream()
                .filter(action -> action.getId().equals("incandescentveritycore:mine_chat")).findFirst().orElseThrow();
        app.onClick();
        assertInstanceOf(MineChatGlobeScreen.class, client.screen);
        client.setScreen(null);
    }
}
