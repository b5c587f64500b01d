/*
 * Decides, per viewing player, whether a story entity should be hidden, with true meaning hide.
 * shouldHide first applies the dialogue-actor check and then sends each entity kind to its rule.
 * Merchants are shown. Pokemon and Cobblemon NPC trainers go to their own methods. Chapter 10,
 * dialogue, daily and legendary actors and castle shadows use their own visibility checks. Other
 * CIVNPCEntity types are looked up in a table of per-player boolean flags. In every chain the
 * first matching check decides, so the order of the branches is part of the rules.
 */
package com.garlania.civ.util;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractLostCastleShadowEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.DailyShadowDialogueActorEntity;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyShadowCommission;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Central visibility rules for story-only entities so dialogue actors, gym leaders,
 * xiao yao, and Pokemon stay hidden outside their owner / story flag.
 */
public final class StoryEntityVisibility {

    /**
     * A private constructor keeps this static-only helper from being instantiated.
     */
    private StoryEntityVisibility() {
    }

    /**
     * Returns true to hide the entity from this player. The dialogue-actor check runs before the
     * type dispatch, so it can hide an entity of any kind, merchants included.
     */
    public static boolean shouldHide(Entity entity, Player player) {
        if (StoryTrainerUtils.isDialogueActorHiddenFor(entity, player.getUUID())) {
            return true;
        }
        // Merchants return false before any later rule, so they are never looked up in the flag
        // table at the end.
        if (entity instanceof CIVMerchantEntity) {
            return false;
        }
        if (entity instanceof PokemonEntity pokemon) {
            return shouldHidePokemon(pokemon, player);
        }
        if (entity instanceof NPCEntity npc) {
            return shouldHideTrainerNpc(npc, player);
        }
        // These instanceof checks are tried in order and the first match returns. If a class
        // matched more than one of them, the earlier rule would decide.
        if (entity instanceof AbstractChapter10ActorEntity actor) {
            return !CIVEliteFourChapterSetup.isActorVisibleTo(actor, player);
        }
        if (entity instanceof AbstractStoryDialogueActorEntity storyActor) {
            return !storyActor.getRole().isVisibleTo(player);
        }
        if (entity instanceof DailyShadowDialogueActorEntity dailyActor) {
            return !CIVDailyShadowCommission.isVisibleTo(dailyActor, player);
        }
        if (entity instanceof LegendaryStoryActorEntity legendaryActor) {
            return !legendaryActor.getRole().isVisibleTo(player);
        }
        if (entity instanceof AbstractLostCastleShadowEntity shadow) {
            return shadow.isHiddenFrom(player);
        }
        // Any entity kind not matched above is always visible.
        if (!(entity instanceof CIVNPCEntity)) {
            return false;
        }
        // A CIVNPCEntity type with no mapped flag gets null and stays visible. A mapped one is
        // hidden while the player's flag reads false. For example, a first professor entity for a
        // player whose displayProfGarlania1ResearchInstitute is false gives !false, so it is
        // hidden.
        CIVPlayerDataManager.BoolData visibility = getCivNpcVisibility(entity);
        return visibility != null && !visibility.get(player);
    }

    /**
     * Scene Pokemon are tied to story display flags, and the first matching check returns. The
     * scene Poochyena reads the same flag as the first professor entity, so the two show and hide
     * together.
     */
    public static boolean shouldHidePokemon(PokemonEntity entity, Player player) {
        if (CobblemonPokemonUtils.isScenePoochyena(entity)) {
            return !CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player);
        }
        if (CobblemonPokemonUtils.isSceneCrystalOnix(entity)) {
            return !CIVPlayerDataManager.displaySceneCrystalOnixLapilazCity.get(player);
        }
        if (CobblemonPokemonUtils.isSceneMiraidonNerf(entity)) {
            return !CIVPlayerDataManager.displaySceneMiraidonNerfLapilazCity.get(player);
        }
        if (CobblemonPokemonUtils.isSceneKoraidonNerf(entity)) {
            return !CIVPlayerDataManager.displaySceneKoraidonNerfLapilazCity.get(player);
        }
        if (CobblemonPokemonUtils.isChapter10SceneZekrom(entity)) {
            return !CIVPlayerDataManager.displayChapter10EndZekrom.get(player);
        }
        if (CobblemonPokemonUtils.isLegendaryMewtwoScene(entity)) {
            return !CIVPlayerDataManager.displayLegendaryMewtwoScene.get(player);
        }
        if (CobblemonPokemonUtils.isLegendaryLapilazGroudon(entity)) {
            return !CIVPlayerDataManager.displayLegendaryLapilazGroudon.get(player);
        }
        if (CobblemonPokemonUtils.isLegendaryLapilazKyogre(entity)) {
            return !CIVPlayerDataManager.displayLegendaryLapilazKyogre.get(player);
        }
        if (CobblemonPokemonUtils.isLegendaryLapilazRayquaza(entity)) {
            return !CIVPlayerDataManager.displayLegendaryLapilazRayquaza.get(player);
        }
        if (CobblemonPokemonUtils.isLegendaryTerraGroudon(entity)) {
            return !CIVPlayerDataManager.displayLegendaryTerraGroudon.get(player);
        }
        if (CobblemonPokemonUtils.isLegendaryMarineKyogre(entity)) {
            return !CIVPlayerDataManager.displayLegendaryMarineKyogre.get(player);
        }
        if (CobblemonPokemonUtils.isLegendarySkyPillarRayquaza(entity)) {
            return !CIVPlayerDataManager.displayLegendarySkyPillarRayquaza.get(player);
        }
        // A legendary showcase is shown only to its owner. When no owner is recorded, orElse(true)
        // hides it from every player.
        if (CobblemonPokemonUtils.isLegendaryShowcase(entity)) {
            return CobblemonPokemonUtils.getLegendaryShowcaseOwner(entity)
                    .map(owner -> !owner.equals(player.getUUID()))
                    .orElse(true);
        }
        // The story Mew is visible only to the player whose UUID it carries. Every other player
        // has it hidden.
        Optional<UUID> mewOwner = CIVGroundGymChapterSetup.getStoryMewOwner(entity);
        if (mewOwner.isPresent()) {
            return !mewOwner.get().equals(player.getUUID());
        }
        // Story battle Pokemon are visible only to their owner. Unlike the showcase rule, a
        // Pokemon with no story owner falls to orElse(false), so ordinary Pokemon stay visible to
        // everyone.
        return CobblemonPokemonUtils.getStoryBattleOwner(entity)
                .map(owner -> !owner.equals(player.getUUID()))
                .orElse(false);
    }

    /**
     * Returns true to hide a Cobblemon NPC trainer from this player. Temporary battle trainers and
     * chapter 10 trainers are checked by the player's UUID. The others are checked against story
     * display flags, in this order.
     */
    public static boolean shouldHideTrainerNpc(NPCEntity entity, Player player) {
        if (StoryTrainerUtils.isTemporaryBattleTrainer(entity)) {
            return !StoryTrainerUtils.isTemporaryBattleTrainerVisibleTo(entity, player.getUUID());
        }
        if (CIVEliteFourChapterSetup.isChapterTrainer(entity)) {
            return !CIVEliteFourChapterSetup.isTemporaryTrainerVisibleTo(entity, player.getUUID());
        }
        if (CIVPrologueContinuationSetup.isXiaoYao3Trainer(entity)) {
            return !CIVPlayerDataManager.displayXiaoYao3ResearchInstitute.get(player);
        }
        if (CIVChapter1Setup.isShadowGruntTrainer(entity)) {
            return !CIVPlayerDataManager.displayShadowGrunt1LapilazCity.get(player);
        }
        if (CIVRockGymChapterSetup.isXiaoYao6Trainer(entity)) {
            return !CIVPlayerDataManager.displayXiaoYao6ResearchInstitute.get(player);
        }
        // The cave ghost leader reads the ghost gym leader 1 flag, and the gym copy below reads
        // the same flag.
        if (CIVGhostGymChapterSetup.isCaveGhostLeader(entity)) {
            return !CIVPlayerDataManager.displayGhostGymLeader1LapilazCity.get(player);
        }
        if (CIVGhostGymChapterSetup.isShadowAdmin1(entity)) {
            return !CIVPlayerDataManager.displayShadowAdmin1LapilazCity.get(player);
        }
        if (CIVGhostGymChapterSetup.isShadowAdmin2(entity)) {
            return !CIVPlayerDataManager.displayShadowAdmin2LapilazCity.get(player);
        }
        // The gym copy is hidden only while leader 1's flag is true and leader 2's flag is false.
        // For example, with leader1=true and leader2=false the result is true && true, so it is
        // hidden. With leader1=false the result is false, so it is shown whatever leader 2's flag
        // holds.
        if (CIVGhostGymChapterSetup.isGymGhostLeader(entity)) {
            return CIVPlayerDataManager.displayGhostGymLeader1LapilazCity.get(player)
                    && !CIVPlayerDataManager.displayGhostGymLeader2Gyms.get(player);
        }
        if (CIVElectricGymChapterSetup.isXiaoYao13Trainer(entity)) {
            return !CIVPlayerDataManager.displayXiaoYao13ElectricGymArenaGyms.get(player);
        }
        // NPC trainers that match no story check are always visible.
        return false;
    }

    /**
     * Maps a CIVNPCEntity to its per-player display flag. It compares the entity's type by
     * identity against each registered type's get() value, and the first equal type returns its
     * flag.
     */
    private static CIVPlayerDataManager.BoolData getCivNpcVisibility(Entity entity) {
        if (entity.getType() == CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfGarlania1ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_GARLANIA_2_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfGarlania2ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfGarlania3ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_GARLANIA_4_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfGarlania4ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_GARLANIA_5_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfGarlania5ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfGarlania6ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.TRAINING_SIMULATOR_PROFESSOR_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayTrainingSimulatorProfessorResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_JINGLI_LAPILAZ_CITY.get()) {
            return CIVPlayerDataManager.displayProfJingliLapilazCity;
        }
        if (entity.getType() == CIVEntities.PROF_ASSISTANT_1_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfAssistant1ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_ASSISTANT_2_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfAssistant2ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.PROF_ASSISTANT_3_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayProfAssistant3ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_1_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayXiaoYao1ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_2_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayXiaoYao2ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayXiaoYao4ResearchInstitute;
        }
        // Nurse Joy and the other city and institute characters below follow the same pattern: one
        // registered type per flag.
        if (entity.getType() == CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get()) {
            return CIVPlayerDataManager.displayNurseJoy1LapilazCity;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_5_LAPILAZ_CITY.get()) {
            return CIVPlayerDataManager.displayXiaoYao5LapilazCity;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_7_LAPILAZ_CITY.get()) {
            return CIVPlayerDataManager.displayXiaoYao7LapilazCity;
        }
        if (entity.getType() == CIVEntities.SHADOW_GRUNT_2_LAPILAZ_CITY.get()) {
            return CIVPlayerDataManager.displayShadowGrunt2LapilazCity;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get()) {
            return CIVPlayerDataManager.displayXiaoYao8LapilazCity;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_9_FINAL_ISLAND.get()) {
            return CIVPlayerDataManager.displayXiaoYao9FinalIsland;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get()) {
            return CIVPlayerDataManager.displayXiaoYao10ResearchInstitute;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_11_DARK_GYM_NETHER.get()) {
            return CIVPlayerDataManager.displayXiaoYao11DarkGymNether;
        }
        if (entity.getType() == CIVEntities.SHADOW_GRUNT_3_DARK_GYM_NETHER.get()) {
            return CIVPlayerDataManager.displayShadowGrunt3DarkGymNether;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_12_ELECTRIC_GYM_GUIDE_GYMS.get()) {
            return CIVPlayerDataManager.displayXiaoYao12ElectricGymGuideGyms;
        }
        if (entity.getType() == CIVEntities.BLACK_MARKET_MERLIN_LAPILAZ_CITY.get()) {
            return CIVPlayerDataManager.displayBlackMarketMerlinLapilazCity;
        }
        if (entity.getType() == CIVEntities.XIAO_YAO_14_BLACK_MARKET_LAPILAZ_CITY.get()) {
            // This type is read through displayBlackMarketXiaoYaoLapilazCity, whose name does not
            // carry the number 14 used by the type.
            return CIVPlayerDataManager.displayBlackMarketXiaoYaoLapilazCity;
        }
        // A null result tells shouldHide to leave the entity visible for every player.
        return null;
    }
}
