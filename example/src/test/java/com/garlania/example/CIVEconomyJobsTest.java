/*
 * Checks the mod's jobs that go through other mods by driving the game host with the player dev,
 * the way play would. Each test sets a state, then posts an interact event or a packet or taps a
 * phone app. It ticks the host where the effect is delayed, then reads the result back through the
 * other mod's own API: the CobbleDollars balance, CoinEconomy's coin count, the MineChat inbox,
 * the DimensionsNet or the opened client screen. Tests that change balance, day time, position,
 * quests, party or inventory put them back in a finally block, so a failed assertion does not leak
 * state into the next test.
 */
package com.garlania.example;

import static com.garlania.example.Choices.shown;
import static com.garlania.example.Choices.take;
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
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.integration.beyonddimensions.CIVBeyondDimensions;
import com.garlania.civ.network.ArcadeCollateralActionPacket;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.sidequest.CIVCampfireCookingSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.nbp.cobblemon_smartphone.api.SmartphoneActionRegistry;
import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.shelmarow.mine_chat.chat.npc.NPCDialog;
import net.shelmarow.mine_chat.chat.npc.NPCDialogManager;
import net.shelmarow.mine_chat.chat.npc.NPCDialogRegister;
import net.shelmarow.mine_chat.chat.screen.MineChatGlobeScreen;

import xaero.map.WorldMapSession;

import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;
import org.junit.jupiter.api.Test;

/** 003's jobs that pass through the other mods: money, arcade coins, Cobblemon's items, MineChat, Beyond Dimensions, the phone. */
class CIVEconomyJobsTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();

    /**
     * Reads dev's CobbleDollars balance through the mod's player extension, so every money check
     * below compares BigInteger values.
     */
    private BigInteger balance() {
        return PlayerExtensionKt.getCobbleDollars(dev);
    }

    @Test
    void theInnsStayTakesItsPriceAndIsRefusedWithoutIt() {
        // Balance, level, position and overworld day time are snapshotted first, so the finally
        // block can restore all four even if an assertion fails midway.
        BigInteger balanceBefore = balance();
        ServerLevel levelBefore = dev.serverLevel();
        Vec3 posBefore = dev.position();
        long dayBefore = host.server().overworld().getDayTime();
        // The receptionist is created and positioned but never added to the level; it serves only
        // as the target of the posted interact events.
        Entity receptionist = CIVEntities.TRAINER_HOME_RECEPTIONIST_LAPILAZ_CITY.get().create(levelBefore);
        receptionist.setPos(posBefore.x, posBefore.y, posBefore.z);
        try {
            // 9,999 is one short of the stay's price: the paid stay below takes 25,000 down to
            // 15,000, so the price is 10,000.
            PlayerExtensionKt.setCobbleDollars(dev, BigInteger.valueOf(9_999));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, receptionist));
            // With too little money the dialogue must not offer the paid choice, only the refusal
            // that `take` picks next.
            assertFalse(shown(dev).contains("rest"));
            take(dev, "rest_insufficient");
            assertEquals("insufficient", DialogueSessionManager.INSTANCE.getSession(dev).getCurrentNode().id());
            // The refusal leaves the balance untouched.
            assertEquals(BigInteger.valueOf(9_999), balance());
            DialogueSessionManager.INSTANCE.endDialogue(dev);

            PlayerExtensionKt.setCobbleDollars(dev, BigInteger.valueOf(25_000));
            // Day time 30,000 lies inside the second 24,000-tick day, so a stay that lands on
            // 48,000 lands on the start of the day after.
            host.server().overworld().setDayTime(30_000);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, receptionist));
            assertFalse(shown(dev).contains("rest_insufficient"));
            take(dev, "rest");
            // 25,000 minus the 10,000 price leaves 15,000, taken at the choice rather than when
            // the stay resolves.
            assertEquals(BigInteger.valueOf(15_000), balance());
            // The stay resolves 40 ticks later: the next morning, in one of the inn's rooms.
            host.tick(41);
            assertEquals(48_000, host.server().overworld().getDayTime());
            assertEquals(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, dev.level().dimension());
            // The rooms are block positions, and atBottomCenterOf turns each into the exact point
            // a teleport to that block lands on, so plain equality with dev's position works.
            List<Vec3> rooms = List.of(WorldUtils.trainerHomeInnRoom1LapilazCity, WorldUtils.trainerHomeInnRoom2LapilazCity)
                    .stream().map(Vec3::atBottomCenterOf).toList();
            assertTrue(rooms.contains(dev.position()), dev.position().toString());
        } finally {
            // The dialogue is ended here too, because a failed assertion could leave the session
            // open for the next test.
            DialogueSessionManager.INSTANCE.endDialogue(dev);
            PlayerExtensionKt.setCobbleDollars(dev, balanceBefore);
            host.server().overworld().setDayTime(dayBefore);
            dev.teleportTo(levelBefore, posBefore.x, posBefore.y, posBefore.z, dev.getYRot(), dev.getXRot());
        }
    }

    @Test
    void buyingBackAPledgedPokemonTakesTheArcadeCoins() {
        ServerLevel level = dev.serverLevel();
        // The arcade merchant is looked up by its registry id and cast, then added to the level;
        // the packets below name it only by its UUID.
        CIVMerchantEntity merchant = (CIVMerchantEntity) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "merchant_arcade")).create(level);
        merchant.setPos(dev.position().add(2, 0, 0));
        level.addFreshEntity(merchant);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(dev);
        // A level 30 Bulbasaur is put into dev's party, so the pledge has a Pokémon it can name by
        // UUID.
        Pokemon pledged = new Pokemon();
        pledged.setSpecies(PokemonSpecies.INSTANCE.getByName("bulbasaur"));
        pledged.setLevel(30);
        party.add(pledged);
        try {
            // Dev pledges a Bulbasaur from the collateral screen; the price is paid into a coin case.
            PacketDistributor.sendToServer(new ArcadeCollateralActionPacket(ArcadeCollateralActionPacket.PLEDGE,
                    merchant.getUUID(), pledged.getUuid()));
            // One tick lets the server handle the sent packet before its effect is checked.
            host.tick(1);
            assertEquals(1, merchant.arcadeCollateral().size());
            UUID entry = merchant.arcadeCollateral().get(0).id();
            // The buy-back price is asked per player, by dev's UUID.
            long price = merchant.arcadeCollateral().get(0).purchasePrice(dev.getUUID());
            long paid = CoinEconomy.INSTANCE.countArcadeCoins(dev);
            // The pledge pays fewer coins than buying back costs, so the count must lie strictly
            // between 0 and the price.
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
            // The purchase takes the coin items and the case's coins together, so the count drops
            // from the price to 0.
            assertEquals(0, CoinEconomy.INSTANCE.countArcadeCoins(dev));
            assertTrue(merchant.arcadeCollateral().isEmpty());
            assertNotNull(party.get(pledged.getUuid()));
        } finally {
            // The Pokémon is removed only if it is back in the party, since a failure before the
            // purchase leaves it with the merchant.
            Pokemon back = party.get(pledged.getUuid());
            if (back != null) party.remove(back);
            // Every slot whose item is in the cobblemonminigames namespace is emptied; empty slots
            // hold air, whose namespace differs, so they are skipped.
            for (int slot = 0; slot < dev.getInventory().getContainerSize(); slot++) {
                ResourceLocation item = BuiltInRegistries.ITEM.getKey(dev.getInventory().getItem(slot).getItem());
                if (item.getNamespace().equals("cobblemonminigames")) dev.getInventory().setItem(slot, ItemStack.EMPTY);
            }
            merchant.discard();
        }
    }

    @Test
    void acceptingTheNurseRequestSendsItsMineChatMessage() {
        // This flag tells whether the nurse request's start message went out; it is forced to
        // false below so the sending can be observed.
        BoolData sent = CIVPlayerDataManager.sentNurseRequestStart;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        String grassGym = CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST;
        boolean sentBefore = sent.get(dev);
        boolean grassGymDone = quests.isQuestCompleted(grassGym);
        sent.put(dev, false);
        // The grass gym chapter is marked complete before accepting; the finally block removes it
        // only if it was not complete before.
        quests.getCompletedQuests().add(grassGym);
        // The inbox size is taken first, so exactly one new dialog can be asserted.
        int inboxBefore = NPCDialogManager.getInstance().getDialogs(dev).size();
        try {
            assertTrue(QuestProgressHandler.acceptQuest(dev, CIVNurseRequestSideQuestSetup.QUEST_ID));
            // The flag is set only once MineChat took the registered dialog, which is now in Dev's inbox.
            assertTrue(sent.get(dev));
            List<NPCDialog> inbox = NPCDialogManager.getInstance().getDialogs(dev);
            assertEquals(inboxBefore + 1, inbox.size());
            // assertSame requires the inbox to hold the very dialog instance MineChat registered
            // under that id.
            assertSame(NPCDialogRegister.getNPCDialog("civ_nurse_request_start"), inbox.getLast());
        } finally {
            QuestProgressHandler.abandonQuest(dev, CIVNurseRequestSideQuestSetup.QUEST_ID);
            if (!grassGymDone) quests.getCompletedQuests().remove(grassGym);
            sent.put(dev, sentBefore);
        }
    }

    @Test
    void aRedAprijuiceFromTheItemRegistryHandedInCompletesTheCampfireCookingQuest() {
        String campfire = CIVCampfireCookingSideQuestSetup.QUEST_ID;
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(dev);
        // A copy of the completed set lets retainAll in the finally block drop every quest
        // completed during the test, including the rock chapter added here.
        Set<String> completedBefore = new HashSet<>(quests.getCompletedQuests());
        DevsState before = DevsState.keep(dev);
        Entity assistant = CIVEntities.PROF_ASSISTANT_1_RESEARCH_INSTITUTE.get().create(dev.serverLevel());
        assistant.setPos(dev.position());
        try {
            quests.getCompletedQuests().add(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST);
            CIVPlayerDataManager.displayProfAssistant1ResearchInstitute.put(dev, true);
            // QuestSteps accepts the campfire quest and brings it up to its submit_red_aprijuice
            // phase.
            QuestRuntimeData quest = QuestSteps.acceptedUpTo(dev, campfire, "submit_red_aprijuice");
            // The juice Cobblemon's campfire pot makes is the item registered under its id.
            dev.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "aprijuice_red"))));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, assistant));
            // Three auto-advanced nodes lead to the hand-over choice.
            for (int node = 0; node < 3; node++) DialogueSessionManager.INSTANCE.handleAutoAdvance(dev);
            take(dev, "hand_over");
            DialogueSessionManager.INSTANCE.handleAutoAdvance(dev);
            take(dev, "finish");
            assertTrue(quests.isQuestCompleted(campfire));
        } finally {
            DialogueSessionManager.INSTANCE.endDialogue(dev);
            QuestProgressHandler.abandonQuest(dev, campfire);
            quests.getCompletedQuests().retainAll(completedBefore);
            before.putBack();
        }
    }

    @Test
    void devGotOneBeyondDimensionsNetAtFirstJoinAndNoSecond() {
        // The net must already exist from dev's first join; calling the add again must keep that
        // same net rather than make a second one.
        DimensionsNet net = DimensionsNet.getNetFromPlayer(dev);
        assertNotNull(net);
        CIVBeyondDimensions.addBeyondDimensionNet(dev);
        assertSame(net, DimensionsNet.getNetFromPlayer(dev));
    }

    /** Taps the phone's app and gives back the screen it opened, closing it again. */
    private static Screen tapPhoneApp(String id) {
        // The screen is cleared first, so whatever screen is set after the click is the one the
        // app opened; orElseThrow fails the test if no enabled action has that id.
        Minecraft client = Minecraft.getInstance();
        client.setScreen(null);
        SmartphoneActionRegistry.INSTANCE.getEnabledActions().stream()
                .filter(action -> action.getId().equals(id)).findFirst().orElseThrow().onClick();
        Screen opened = client.screen;
        client.setScreen(null);
        return opened;
    }

    @Test
    void thePhonesMineChatAppOpensItsScreen() {
        assertInstanceOf(MineChatGlobeScreen.class, tapPhoneApp("incandescentveritycore:mine_chat"));
    }

    @Test
    void thePhonesMapAppOpensTheWorldMap() {
        assertInstanceOf(WorldMapSession.MapScreen.class, tapPhoneApp("incandescentveritycore:xaero_map"));
    }
}
