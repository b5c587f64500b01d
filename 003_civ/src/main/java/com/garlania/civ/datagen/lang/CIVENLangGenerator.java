/*
 * Builds the US English language table for the mod by passing key and display-text pairs to the
 * inherited add method. The constructor fixes the locale, and addTranslations is the one entry
 * point: it adds fixed strings inline, expands repeated key patterns through four private helpers,
 * and hands this::add to several guide, quest and entity classes so they add their own English
 * keys to the same table. Some values carry %s or positional %1$s placeholders, which are filled
 * with arguments when the text is shown.
 */
package com.garlania.civ.datagen.lang;

import com.garlania.civ.entity.AbstractLostCastleShadowEntity;
import com.garlania.civ.guide.CIVBasicControlGuides;
import com.garlania.civ.guide.CIVGuideCatalog;
import com.garlania.civ.guide.CIVMegaShowdownGuides;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.decorative.CIVVillagerDialogueSetup;
import com.garlania.civ.quest.dialogue.CIVLongDialogueSplits;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.worldgen.CIVBiomes;

import net.minecraft.data.PackOutput;

/**
 * Supplies only the locale and the entries; the rest of the provider behaviour, including add,
 * addBiome and addStoryTranslations, comes from CIVLangProvider or its parents.
 */
public class CIVENLangGenerator extends CIVLangProvider {
    /**
     * Passes the lowercase locale code en_us to the parent. Minecraft matches this code against
     * the player's language setting, so a different spelling would produce a table the game does
     * not pick up for US English.
     */
    public CIVENLangGenerator(PackOutput output) {
        super(output, "en_us");
    }

    /**
     * Overrides the parent's hook that collects entries. Every key here must match, character for
     * character, the key looked up where the text is shown; a mismatched key makes Minecraft show
     * the raw key instead of the text.
     */
    @Override
    protected void addTranslations() {
        // The three coordinate rods each get a name key plus a sibling key ending in .description.
        // All three descriptions hold the same sentence, stored once per item because each item
        // looks up its own key.
        add("item.incandescentveritycore.npc_sitting_coordinate_rod", "Sitting NPC Coordinate Rod");
        add("item.incandescentveritycore.npc_sitting_coordinate_rod.description", "Right-click a block to record its coordinates. Hold Shift while right-clicking to delete the point.");
        add("item.incandescentveritycore.npc_standing_coordinate_rod", "Standing NPC Coordinate Rod");
        add("item.incandescentveritycore.npc_standing_coordinate_rod.description", "Right-click a block to record its coordinates. Hold Shift while right-clicking to delete the point.");
        add("item.incandescentveritycore.npc_wandering_coordinate_rod", "Wandering NPC Coordinate Rod");
        add("item.incandescentveritycore.npc_wandering_coordinate_rod.description", "Right-click a block to record its coordinates. Hold Shift while right-clicking to delete the point.");
        // Two placeholders, filled in order: the first names the point type and the second the
        // position, so arguments ("Sitting", "10, 64, -3") give "Sitting point marked: 10, 64,
        // -3". The removed and not_found messages below take the same two arguments in the same
        // order.
        add("message.incandescentveritycore.npc_pose_coordinate.marked", "%s point marked: %s");
        add("message.incandescentveritycore.npc_pose_coordinate.removed", "%s point deleted: %s");
        add("message.incandescentveritycore.npc_pose_coordinate.not_found", "%s point not found: %s");
        // Has no placeholder, so any arguments passed with it are not shown.
        add("message.incandescentveritycore.npc_pose_coordinate.failed", "Could not write NPC coordinate record file.");
        // The second %s sits inside square brackets, so the caller's text for the key binding
        // appears as, for example, "[K]".
        add("message.incandescentveritycore.pokemon_evolution_available", "%s can evolve. Press [%s] to open the Pokemon summary.");
        add("item.incandescentveritycore.rock_gym_divine_pickaxe", "My Divine Pickaxe");
        // The same sentence also appears under the hall_of_fame player_only key further down; the
        // two stay separate keys because each command looks up its own.
        add("command.incandescentveritycore.debug.level_cap_banner.player_only", "This command can only be run by a player.");
        // Arguments fill in order, so (20, 30) reads "Level cap banner test played for Lv.20 to
        // Lv.30."
        add("command.incandescentveritycore.debug.level_cap_banner.success", "Level cap banner test played for Lv.%s to Lv.%s.");
        // One placeholder for the dimension; the rest of the sentence is fixed text.
        add("command.incandescentveritycore.debug.refresh_npc.success", "Story NPCs in dimension %s are marked as not generated. Reload that dimension to generate a new set.");
        // These keys sit under another mod's config namespace rather than this mod's, so they only
        // show where that mod looks up exactly these keys.
        add("config.jade.plugin_cobblesafari.incubator", "Egg Incubator");
        add("config.jade.plugin_cobblesafari.base_pc", "Base PC");
        add("config.jade.plugin_cobblesafari.dungeon_portal", "Hoopa Ring");
        add("config.jade.plugin_cobblesafari.pokemon_statue", "Pokemon Statue");
        // Labels for title-screen buttons. Each button reads its own key, so the two Discord
        // entries are separate keys: one for the label and one for its tooltip.
        add("title.incandescentveritycore.start_game", "Start Game");
        add("title.incandescentveritycore.multiplayer", "Multiplayer");
        add("title.incandescentveritycore.settings", "Settings");
        add("title.incandescentveritycore.discord", "Discord");
        // The \n is a Java escape, so the stored value holds a real line break between the two
        // parts of the tooltip.
        add("title.incandescentveritycore.discord.tooltip", "Discord\nQQ Group: 123456789");
        add("gui.incandescentveritycore.bank_prices.button", "Prices");
        add("gui.incandescentveritycore.bank_prices.title", "Bank Purchase Prices");
        add("gui.incandescentveritycore.bank_prices.back", "Back to Bank");
        // Each of the two clear labels takes one argument, the already-formatted clear text,
        // placed after the colon.
        add("gui.incandescentveritycore.hall_of_fame.first_clear", "First clear: %s");
        add("gui.incandescentveritycore.hall_of_fame.latest_clear", "Latest clear: %s");
        add("gui.incandescentveritycore.blackjack.all_in", "ALL IN");
        // The gui.waystones keys here, and the waystones, travelerstitles and
        // waystones.groups.dimension families further down, name the same places under different
        // key prefixes. Each prefix is read by a different display, so renaming a place means
        // changing every family by hand.
        add("gui.incandescentveritycore.waystones.research_institute", "Research Institute");
        add("gui.incandescentveritycore.waystones.lapilaz_city", "Sootopolis City");
        add("gui.incandescentveritycore.waystones.gyms", "Hall of Trials");
        add("waystones.incandescentveritycore.lapilaz.battle_tower", "Battle Tower");
        add("waystones.incandescentveritycore.lapilaz.pokemon_center", "Pokemon Center");
        add("waystones.incandescentveritycore.lapilaz.mystery_shop", "Mystery Shop");
        add("waystones.incandescentveritycore.lapilaz.cherry_tree", "Cherry Blossom Tree");
        add("waystones.incandescentveritycore.lapilaz.berry_house", "Colorful Berry House");
        add("waystones.incandescentveritycore.research_institute", "Prof. Maplestone's Research Institute");
        add("waystones.incandescentveritycore.gym.rock", "Rock Gym");
        add("waystones.incandescentveritycore.gym.grass", "Grass Gym");
        add("waystones.incandescentveritycore.gym.ghost", "Ghost Gym");
        add("waystones.incandescentveritycore.gym.ice", "Ice Gym");
        add("waystones.incandescentveritycore.gym.ground", "Ground Gym");
        add("waystones.incandescentveritycore.gym.fire", "Fire Gym");
        add("waystones.incandescentveritycore.gym.dark", "Dark Gym");
        add("waystones.incandescentveritycore.gym.electric", "Electric Gym");
        // Five difficulty labels. The baby_no_level_lock suffix and the confirmation lines below
        // describe the same modes, so their wording should stay consistent with these names.
        add("difficulty.incandescentveritycore.easy", "Easy");
        add("difficulty.incandescentveritycore.normal", "Normal");
        add("difficulty.incandescentveritycore.hard", "Hard");
        add("difficulty.incandescentveritycore.baby", "Baby");
        add("difficulty.incandescentveritycore.all_hard", "All-Hard");
        add("dialogue.incandescentveritycore.difficulty.choice.open", "Change Difficulty");
        // One placeholder for the difficulty name, placed mid-sentence before "Change it?".
        add("dialogue.incandescentveritycore.difficulty.current", "Trainer, your current challenge difficulty is %s. Change it?");
        add("dialogue.incandescentveritycore.difficulty.initial_prompt", "Please choose your challenge difficulty:");
        add("dialogue.incandescentveritycore.difficulty.choice.info", "Learn about difficulty");
        // The value starts with a space, which keeps a gap when this suffix is shown directly
        // after another label.
        add("dialogue.incandescentveritycore.difficulty.choice.baby_no_level_lock", " (No Level Lock)");
        add("dialogue.incandescentveritycore.difficulty.info_1", "You can change challenge difficulty at any Gym or League guide.");
        add("dialogue.incandescentveritycore.difficulty.info_2", "Easy mode has a more generous level cap, and opposing trainers do not use healing items.");
        add("dialogue.incandescentveritycore.difficulty.info_3", "Hard mode strengthens opposing Pokemon and improves decisions. Healing items are forbidden for everyone in official arenas.");
        add("dialogue.incandescentveritycore.difficulty.info_4", "Baby mode removes level-lock restrictions, but a trainer who has selected it will not be recorded in the server Hall of Fame after defeating the Champion.");
        add("message.incandescentveritycore.hall_of_fame.baby_blocked", "This clear will not be recorded in the server Hall of Fame.");
        add("dialogue.incandescentveritycore.difficulty.switch_prompt", "Trainer, change the global challenge difficulty?");
        // Same single-argument pattern as the current-difficulty line, with the name placed before
        // the closing full stop.
        add("dialogue.incandescentveritycore.difficulty.changed", "Difficulty changed. Current difficulty: %s.");
        add("dialogue.incandescentveritycore.difficulty.choice.return", "Back");
        add("dialogue.incandescentveritycore.difficulty.choice.continue", "Continue");
        // One placeholder for the recommended rank text, placed before "or above".
        add("dialogue.incandescentveritycore.difficulty.hard_confirmation", "Hard mode is recommended for players ranked %s or above. Switch anyway?");
        add("dialogue.incandescentveritycore.difficulty.hard_final_confirmation", "The development team confirms that Hard difficulty can be completed normally and contains no illegal Pokémon. Please choose a difficulty suitable for you, and do not let insufficient personal skill discredit this modpack's difficulty design.");
        add("dialogue.incandescentveritycore.difficulty.hard_recommended_rank", "Pokemon main-series rank [Master Ball Tier]");
        add("dialogue.incandescentveritycore.difficulty.choice.confirm", "Confirm");
        add("dialogue.incandescentveritycore.difficulty.choice.reconsider", "Reconsider");
        add("dialogue.incandescentveritycore.difficulty.baby_confirmation", "Once Baby difficulty is selected, this clear will not be recorded in the server Hall of Fame. Continue?");
        // The three messages that follow are plain sentences with no placeholders.
        add("message.incandescentveritycore.difficulty.healing_forbidden", "The current difficulty forbids healing items in official arenas!");
        add("message.incandescentveritycore.bed_sleep_forbidden", "Sleeping is disabled in this dimension!");
        add("msg.incandescentveritycore.training_simulator.locked", "The training simulator is still being calibrated. Complete Professor Maplestone's test first.");
        add("dialogue.incandescentveritycore.daycare_size_shop.choice.browse", "I'd like to see your size-changing supplies.");
        // The price "1,000" and the count of essences are literal text, not placeholders, so they
        // do not follow any price or item count set elsewhere.
        add("dialogue.incandescentveritycore.daycare_size_shop.explanation", "Of course. Pokemon naturally come in different sizes, so we stock several Size Essences. Three set a Pokemon directly to its minimum, normal, or maximum size, while the other two adjust it a little at a time. Each costs 1,000. Send out your own Pokemon, hold the essence, and interact with it to use the item.");
        add("dialogue.incandescentveritycore.daycare_size_shop.choice.buy", "Buy Size Essences");
        add("dialogue.incandescentveritycore.daycare_size_shop.choice.back", "I have another question.");
        add("title.incandescentveritycore.language", "Language");
        add("title.incandescentveritycore.mod_management", "Mod Management");
        add("title.incandescentveritycore.exit_game", "Exit Game");
        // Credit headings end with a colon because the names are shown after them, outside these
        // strings.
        add("gui.incandescentveritycore.pause.credits.riding_fix", "Filming assistance:");
        add("gui.incandescentveritycore.pause.credits.datapack_authorization", "Datapack authorization:");
        add("gui.incandescentveritycore.pause.credits.resource_pack_authorization", "Resource pack authorization:");
        add("gui.incandescentveritycore.pause.credits.npc_guest", "NPC guest appearance:");
        add("gui.incandescentveritycore.pause.credits.music_pack", "Music pack authorization:");
        add("gui.incandescentveritycore.union_room.connecting", "Connecting to Union Room...");
        // travelerstitles entries repeat the waystone place names; see the note on the waystone
        // keys about keeping them in step.
        add("travelerstitles.incandescentveritycore.research_institute", "Prof. Maplestone's Research Institute");
        add("travelerstitles.incandescentveritycore.lapilaz_city_dim", "Sootopolis City");
        add("travelerstitles.incandescentveritycore.gyms_dim", "Hall of Trials");
        // A single space rather than real text: the key then has a defined value that renders as
        // blank, so the raw key is not shown in its place.
        add("travelerstitles.incandescentveritycore.jirachi_dream", " ");
        add("waystones.groups.dimension.incandescentveritycore.research_institute", "Prof. Maplestone's Research Institute");
        add("waystones.groups.dimension.incandescentveritycore.lapilaz_city_dim", "Sootopolis City");
        add("waystones.groups.dimension.incandescentveritycore.gyms_dim", "Hall of Trials");
        // Uses the inherited addBiome helper with a biome constant from CIVBiomes, and the same
        // single-space value so the biome name shows as blank.
        addBiome(CIVBiomes.VOID, " ");
        // Labels for three quest groups; each key lives under the mod id rather than a type prefix
        // such as quest.
        add("incandescentveritycore.quest_group.champion_road", "Champion's Road");
        add("incandescentveritycore.quest_group.adventure_quests", "Adventure Quests");
        add("incandescentveritycore.quest_group.growth_quests", "Growth Milestones");
        add("quest.incandescentveritycore.growth.legendary.title", "Legendary Collection Path");
        // "100,000" and the reward item are literal text, so changing the actual reward in the
        // quest logic does not update this description.
        add("quest.incandescentveritycore.growth.legendary.description", "Catch every legendary Pokemon recorded for each region. Each completed region awards a Dreamweaving Prism Ball and 100,000 CobbleDollars.");
        add("quest.incandescentveritycore.growth.legendary.bootstrap", "Unlock Regional Legendary Collections");
        // The phase, phase_description and objective keys each take one %s, filled by the caller
        // with the text for the region being collected.
        add("quest.incandescentveritycore.growth.legendary.phase", "%s Legendary Collection");
        add("quest.incandescentveritycore.growth.legendary.phase_description", "Catch all %s legendary Pokemon.");
        add("quest.incandescentveritycore.growth.legendary.objective", "Catch every %s legendary Pokemon");
        // Adds the nine region-name keys through the private helper at the end of the class.
        addLegendaryRegions();
        // Each of these classes receives this::add as a callback and adds its own English keys
        // through it, so all their entries land in the same table as the inline ones. A key added
        // both here and by one of these classes would be added twice to the same table.
        CIVGuideCatalog.addEnglishTranslations(this::add);
        CIVBasicControlGuides.addEnglishTranslations(this::add);
        CIVMegaShowdownGuides.addEnglishTranslations(this::add);
        CIVVillagerDialogueSetup.addEnglishTranslations(this::add);
        CIVGymMinionSetup.addEnglishTranslations(this::add);
        CIVDailyCommissionSetup.addEnglishTranslations(this::add);
        // These three calls take an extra boolean, and this generator passes false to each of
        // them.
        AbstractLostCastleShadowEntity.addTranslations(this::add, false);
        CIVLegendaryQuestSetup.addTranslations(this::add, false);
        CIVLongDialogueSplits.addTranslations(this::add, false);
        // Guide reward screen strings; count and amount each take one number, so 3 and 500 give
        // "Completed 3 guide entries" and "Received 500 CobbleDollars".
        add("gui.incandescentveritycore.guide_reward.title", "GUIDE COMPLETE");
        add("gui.incandescentveritycore.guide_reward.count", "Completed %s guide entries");
        add("gui.incandescentveritycore.guide_reward.amount", "Received %s CobbleDollars");
        add("gui.incandescentveritycore.guide_reward.entries", "Entries read this session:");
        // One placeholder for the number of entries left unlisted, so 4 reads "...and 4 more
        // entries".
        add("gui.incandescentveritycore.guide_reward.more", "...and %s more entries");
        add("gui.incandescentveritycore.guide_reward.dismiss", "Click anywhere to close");
        add("gui.incandescentveritycore.auto_quest_tracking.title", "QUEST TRACKING SWITCHED");
        // The title takes the quest name; the open line takes the key binding text inside square
        // brackets.
        add("gui.incandescentveritycore.adventure_quest_received.title", "New Quest: %s");
        add("gui.incandescentveritycore.adventure_quest_received.summary", "Quest Summary");
        add("gui.incandescentveritycore.adventure_quest_received.open", "Press [%s] to view");
        add("gui.incandescentveritycore.adventure_quest_received.system", "ARC QUEST // ADVENTURE");
        // These keys use another mod's species namespace, so they only apply where species with
        // these ids are named through those keys.
        add("cobblemon.species.miraidonnerf.name", "Weakened Miraidon");
        add("cobblemon.species.koraidonnerf.name", "Weakened Koraidon");
        // Entity type names. Several guides share the plain value "Gym Guide" while others add the
        // type, but each entity still has its own key.
        add("entity.incandescentveritycore.teleport_anchor", "Teleport Anchor");
        add("entity.incandescentveritycore.prof_garlania", "Prof. Maplestone");
        add("entity.incandescentveritycore.prof_assistant", "Prof. Maplestone's Assistant");
        add("entity.incandescentveritycore.xiao_yao", "May");
        add("entity.incandescentveritycore.decorative_npc", "Trainer");
        add("entity.incandescentveritycore.nurse_joy", "Nurse Joy");
        add("entity.incandescentveritycore.shadow_grunt", "Shadow Team Grunt");
        // The key and the value here differ in wording from the shadow_admin key below; both are
        // separate keys and both are shown as written.
        add("entity.incandescentveritycore.shadow_grunt_3_dark_gym_nether", "Team Shadow Admin");
        add("entity.incandescentveritycore.rock_gym_guide", "Gym Guide");
        add("entity.incandescentveritycore.rock_gym_leader", "Rock Gym Leader: ZiMin");
        add("entity.incandescentveritycore.grass_gym_guide", "Gym Guide");
        add("entity.incandescentveritycore.grass_gym_leader", "Grass Gym Leader: Kusama");
        add("entity.incandescentveritycore.ghost_gym_guide", "Ghost Gym Guide");
        add("entity.incandescentveritycore.ghost_gym_leader", "Ghost Gym Leader: Omura");
        add("entity.incandescentveritycore.shadow_admin", "Shadow Team Admin");
        add("entity.incandescentveritycore.ice_gym_guide", "Ice Gym Guide");
        add("entity.incandescentveritycore.ice_gym_leader", "Ice Gym Leader: Crystal");
        add("entity.incandescentveritycore.prof_jingli", "Prof. Crystal");
        add("entity.incandescentveritycore.ground_gym_guide", "Ground Gym Guide");
        add("entity.incandescentveritycore.ground_gym_leader", "Ground Gym Leader: Qiu");
        add("entity.incandescentveritycore.fire_gym_guide", "Fire Gym Guide");
        add("entity.incandescentveritycore.fire_gym_leader", "Fire Gym Leader: Kaslana");
        add("entity.incandescentveritycore.dark_gym_guide", "Dark Gym Guide");
        add("entity.incandescentveritycore.dark_gym_leader", "Dark Gym Leader: Sangbai");
        add("entity.incandescentveritycore.electric_gym_guide", "Electric Gym Guide");
        add("entity.incandescentveritycore.electric_gym_leader", "Electric Gym Leader: Roli");
        add("entity.incandescentveritycore.daycare_clerk", "Day-Care Clerk");
        add("entity.incandescentveritycore.move_tutor", "Move Tutor");
        add("entity.incandescentveritycore.trainer_association_receptionist", "Trainer Association Receptionist");
        // This hoopa_merchant key is separate from the merchant_hoopa key that addMerchant builds
        // two lines below, so both exist in the table.
        add("entity.incandescentveritycore.hoopa_merchant", "Hoopa Merchant");
        // Each call builds a key of the form entity.incandescentveritycore.merchant_<id>, so
        // "medicine" becomes entity.incandescentveritycore.merchant_medicine.
        addMerchant("medicine", "Medicine Merchant");
        addMerchant("poke_ball", "Poké Ball Merchant");
        addMerchant("food", "Food Merchant");
        addMerchant("pokemon_food", "Pokémon Food Merchant");
        addMerchant("smartphone", "Smartphone Merchant");
        addMerchant("experience", "Experience Merchant");
        addMerchant("black_market", "Black Market Merchant");
        addMerchant("safari", "Safari Zone Attendant");
        addMerchant("hoopa", "Hoopa Ring Ticket Merchant");
        addMerchant("berry", "Berry Merchant");
        addMerchant("blacksmith", "Blacksmith");
        addMerchant("arcade", "Sabrina");
        // The angle brackets are part of the text itself, so the speaker's name tag is shown
        // exactly as written.
        add("msg.incandescentveritycore.doctor_help", "<Prof. Maplestone>: Help!!");
        add("msg.incandescentveritycore.trainer_fair_battle", "Trainers should battle fair and square!");
        // Three placeholders filled in order (player, key, value); arguments ("Player1", "rank",
        // "3") give "Set Player1's data key rank to 3."
        add("command.incandescentveritycore.debug.set_data.success", "Set %s's data key %s to %s.");
        // The unknown_key and invalid_value messages take the raw text the user typed, so they
        // show exactly the value that was rejected.
        add("command.incandescentveritycore.debug.set_data.unknown_key", "Unknown CIV player data key: %s");
        add("command.incandescentveritycore.debug.set_data.invalid_value", "Invalid value %s for CIV player data key %s.");
        add("command.incandescentveritycore.debug.get_data.success", "%s's data key %s is currently %s.");
        add("command.incandescentveritycore.debug.hall_of_fame.success", "Hall of Fame presentation test started.");
        add("command.incandescentveritycore.debug.hall_of_fame.player_only", "This command can only be run by a player.");
        // Two outcomes of the same debug command: success replaces the record, while empty_party
        // reports that nothing was written.
        add("command.incandescentveritycore.debug.hall_of_fame_record.success", "Your local Hall of Fame debug record was replaced with your current party.");
        add("command.incandescentveritycore.debug.hall_of_fame_record.empty_party", "Your party is empty, so no Hall of Fame record was created.");
        add("msg.incandescentveritycore.research_boundary", "How about we explore the area ahead of us later?");
        add("msg.incandescentveritycore.xiaoyao_battle_unavailable", "The battle with May cannot start right now.");
        // Placeholder order is highest level first, then the cap: (52, 50) reads "Your highest
        // Pokémon level is 52, above the current level cap of 50."
        add("msg.incandescentveritycore.rct_level_cap", "Your highest Pokémon level is %s, above the current level cap of %s. The story battle cannot start.");
        add("gui.incandescentveritycore.level_cap_unlocked.title", "Level Cap Increased");
        // From-level then to-level, so (30, 40) reads "Pokémon level cap unlocked from Lv.30 to
        // Lv.40".
        add("gui.incandescentveritycore.level_cap_unlocked.change", "Pokémon level cap unlocked from Lv.%s to Lv.%s");
        add("msg.incandescentveritycore.rct_no_active_pokemon", "You have no Pokémon able to battle, so the story battle cannot start.");
        add("msg.incandescentveritycore.rct_check_unavailable", "The battle level restriction is temporarily unavailable. Please try again later.");
        add("msg.incandescentveritycore.npc_battling_another_player", "This Trainer is battling another player. Please wait a moment.");
        add("msg.incandescentveritycore.npc_interaction_during_battle", "You cannot interact with NPCs during a battle.");
        // The requirement messages that follow are plain sentences with no placeholders; each
        // names its own condition in literal text.
        add("msg.incandescentveritycore.mew_hair_required", "You do not have a Tuft of Mew Hair to give Professor Maplestone.");
        add("msg.incandescentveritycore.ultra_beast_required", "Bring an Ultra Beast with you before continuing.");
        add("msg.incandescentveritycore.pokemon_storage_full", "Your party and PC Boxes are full. Make room before taking this Pokémon back.");
        add("msg.incandescentveritycore.wishing_star_note_required", "Bring the Wishing Star clue note from the Electric Gym Leader before continuing.");
        add("msg.incandescentveritycore.tera_shard_required", "Keep the Tera Shard in your inventory or Tera Pouch before continuing.");
        add("dialogue.incandescentveritycore.replay_prologue", "Replay Opening Dialogue");
        // One placeholder for the key binding that opens the map.
        add("msg.incandescentveritycore.lapilaz_waypoints_added", "Sootopolis City's main facilities have been marked. Press %s to open the world map.");
        // Each call builds waypoint.incandescentveritycore.lapilaz.<id>, so "pokemon_center"
        // becomes waypoint.incandescentveritycore.lapilaz.pokemon_center. The ids must match the
        // waypoints that are created in the world; only the display text is free to change.
        addLapilazWaypoint("pokemon_center", "Pokémon Center");
        addLapilazWaypoint("daycare", "Chansey Day Care");
        addLapilazWaypoint("smartphone_shop", "Rotom Phone Workshop");
        addLapilazWaypoint("experience_shop", "Lucky Egg EXP Candy Shop");
        addLapilazWaypoint("safari_and_hoopa", "Safari Zone & Hoopa Ring Ticket Office");
        addLapilazWaypoint("safari_portal", "Safari Zone Portal");
        addLapilazWaypoint("distortion_world_portal", "Distortion World Portal");
        addLapilazWaypoint("underground_passage_portal", "Underground Passage Portal");
        addLapilazWaypoint("trainer_restaurant", "Trainer's Flavor Restaurant");
        addLapilazWaypoint("trainer_home_inn", "Trainer's Home Inn");
        addLapilazWaypoint("pokemon_food_shop", "Berry Snack Shop");
        addLapilazWaypoint("friendly_shop", "Move Tutor House");
        addLapilazWaypoint("blacksmith_shop", "Rocksteel Forge");
        addLapilazWaypoint("berry_shop", "Rainbow Berry House");
        addLapilazWaypoint("arcade", "Neon Arcade");
        addLapilazWaypoint("battle_tower", "Sky Battle Tower");
        addLapilazWaypoint("blessing_bell_tower", "Blessing Bell Tower");
        addLapilazWaypoint("black_market", "Mysterious Shop");
        addLapilazWaypoint("nether_portal", "Nether Portal");
        addLapilazWaypoint("battle_frontier", "Battle Frontier");
        // Badge counts in these lock messages are literal text; they describe the checks made
        // elsewhere and do not change with them.
        add("msg.incandescentveritycore.wonder_trade_locked", "You need to earn your first Gym Badge before using the Wonder Trade Station.");
        add("msg.incandescentveritycore.smartphone_app_unavailable", "The %s app is temporarily unavailable.");
        add("msg.incandescentveritycore.gym_guide_locked", "You are not destined to challenge this Gym yet. Please turn back.");
        add("msg.incandescentveritycore.accessory.z_power_locked", "Complete the archaeology side quest before equipping Z-Power accessories.");
        add("msg.incandescentveritycore.accessory.mega_locked", "Complete the Ghost Gym chapter before equipping Mega Evolution accessories.");
        add("msg.incandescentveritycore.accessory.dynamax_locked", "You must collect all eight Gym Badges before you are qualified to use a Dynamax Band.");
        add("msg.incandescentveritycore.accessory.tera_locked", "Complete the Tera Power quest before equipping a Terastallization accessory.");
        add("msg.incandescentveritycore.auto_battle_locked", "Earn your second Gym Badge before using Auto Battle.");
        add("msg.incandescentveritycore.safari_teleporter.lapilaz_only", "The Safari Dome teleporter only works in Sootopolis City.");
        add("msg.incandescentveritycore.safari_teleporter.four_badges_required", "You need four Gym Badges before entering the Safari Zone.");
        add("msg.incandescentveritycore.hoopa_portal.five_badges_required", "You need five Gym Badges before using the Grand Underground and Distortion World portals.");
        add("msg.incandescentveritycore.ultra_space.six_badges_required", "You need six Gym Badges before entering an Ultra Space wormhole.");
        // Receipt notices include their own parentheses and the count "x1" as plain text.
        add("msg.incandescentveritycore.received_wild_egg", "(Obtained Wild Egg x1!)");
        add("msg.incandescentveritycore.received_incubator", "(Obtained Egg Incubator x1!)");
        add("msg.incandescentveritycore.received_ability_patch", "(Obtained Ability Patch x1!)");
        // Default dialogue for a generic battle trainer: a name, two choices, an acknowledgement
        // and an unavailable line.
        add("dialogue.incandescentveritycore.rct_trainer.name", "Trainer");
        add("dialogue.incandescentveritycore.rct_trainer.challenge", "Let's battle!");
        add("dialogue.incandescentveritycore.rct_trainer.leave", "I need more time to prepare.");
        add("dialogue.incandescentveritycore.rct_trainer.continue", "Understood.");
        add("dialogue.incandescentveritycore.rct_trainer.unavailable", "It looks like this Trainer cannot battle you right now.");
        // Move tutor dialogue; the four category keys below are the choice labels shown after
        // choose_category.
        add("dialogue.incandescentveritycore.move_tutor.greeting", "Moves are like footprints left by a Pokémon's journey. Look back carefully, and you may discover a new possibility. Would you like one of your partners to train a move?");
        add("dialogue.incandescentveritycore.move_tutor.begin", "Please teach my Pokémon a move.");
        add("dialogue.incandescentveritycore.move_tutor.leave", "I will think about it.");
        add("dialogue.incandescentveritycore.move_tutor.choose_category", "All right. Different moves call for different training, and the fees vary too. Which kind would you like to see?");
        add("dialogue.incandescentveritycore.move_tutor.category.level", "Remembered moves");
        add("dialogue.incandescentveritycore.move_tutor.category.machine", "TM and legacy moves");
        add("dialogue.incandescentveritycore.move_tutor.category.tutor", "Tutor and special moves");
        add("dialogue.incandescentveritycore.move_tutor.category.egg", "Egg moves");
        add("dialogue.incandescentveritycore.move_tutor.cancel", "Never mind.");
        // The plain greeting and the generic greeting hold the same sentence under two keys, and
        // each merchant type below has its own greeting key.
        add("dialogue.incandescentveritycore.cobble_merchant.greeting", "Welcome! Would you like to see what I have in stock today?");
        add("dialogue.incandescentveritycore.cobble_merchant.generic.greeting", "Welcome! Would you like to see what I have in stock today?");
        add("dialogue.incandescentveritycore.cobble_merchant.medicine.greeting", "Welcome. Need to stock up on medicine and recovery items before your journey?");
        add("dialogue.incandescentveritycore.cobble_merchant.poke_ball.greeting", "Ah, a Trainer. Would you like some Poké Balls for different situations?");
        add("dialogue.incandescentveritycore.cobble_merchant.food.greeting", "The food is still warm. Would you like something for the road?");
        add("dialogue.incandescentveritycore.cobble_merchant.pokemon_food.greeting", "These are all popular with Pokémon. Take your time choosing.");
        add("dialogue.incandescentveritycore.cobble_merchant.smartphone.greeting", "Looking for a new smartphone, or an app for the one you already have?");
        add("dialogue.incandescentveritycore.cobble_merchant.experience.greeting", "Want to help your partners grow faster? I have just the right items.");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.greeting", "Keep your voice down. The stock just changed, so finding what you want takes luck.");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.probability", "Published odds");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.choice", "Check time until next refresh");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.buy_choice", "Replace the stock");
        // The deposit of 10,000 appears as literal text both here and in the insufficient message,
        // so the two strings must be kept in step with each other and with the amount actually
        // charged.
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.confirm", "A new shipment requires a 10,000 CobbleDollar deposit. Are you sure?");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.confirm_yes", "Confirm");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.confirm_no", "Think again");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.success", "The money is in. You can see the new stock now.");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.insufficient", "You do not have enough CobbleDollars. Come back with 10,000.");
        // One placeholder for the remaining-time text, which the caller formats before passing it
        // in.
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.remaining", "The next shipment arrives in %s. Anything you miss may not return soon.");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.refresh.back", "Let me see the other options.");
        add("dialogue.incandescentveritycore.cobble_merchant.black_market.locked", "Sorry, I cannot trade with you unless someone introduces you.");
        add("dialogue.incandescentveritycore.cobble_merchant.safari.greeting", "Your Badges check out. Need a Safari Zone ticket or more supplies?");
        add("dialogue.incandescentveritycore.cobble_merchant.hoopa.greeting", "Destinations beyond Hoopa's rings are unusual. Buy a ticket only when you're ready.");
        add("dialogue.incandescentveritycore.cobble_merchant.berry.greeting", "Welcome to the Rainbow Berry House! Whether you need Berries for recovery, conditions, or Pokémon treats, you will find them here. Take your time!");
        add("dialogue.incandescentveritycore.cobble_merchant.blacksmith.greeting", "Clang, clang! Welcome to Rocksteel Forge. I keep ores and metals ready for every journey, so choose the materials that will make your gear dependable!");
        add("dialogue.incandescentveritycore.cobble_merchant.arcade.greeting", "Welcome to the Neon Arcade! Stock up on Arcade Coins before chasing the high score, or carry them neatly in an Arcade Coin Case.");
        add("dialogue.incandescentveritycore.cobble_merchant.collateral", "Pokemon collateral");
        // The safari and hoopa locked lines state four and five badges in plain text, matching the
        // badge messages above.
        add("dialogue.incandescentveritycore.cobble_merchant.safari.locked", "Sorry, the Safari Zone opens after you earn four Gym Badges. Clear the fourth Gym, then show me your Badges.");
        add("dialogue.incandescentveritycore.cobble_merchant.hoopa.locked", "Sorry, the Grand Underground and Distortion World portals open after you earn five Gym Badges. Clear the fifth Gym, then bring your Badges here.");
        add("dialogue.incandescentveritycore.cobble_merchant.buy", "Shop");
        add("dialogue.incandescentveritycore.cobble_merchant.bank", "Bank");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade", "Upgrade smartphone");
        // Replies for the smartphone upgrade flow: available, missing_card and no_new_app are the
        // three starting states, and done or verified close the flow.
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.available", "Hmm... you have SD cards containing new apps. I can install all of them at once. Would you like me to upgrade your phone now?");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.missing_card", "I will need an SD card containing an app before I can upgrade your smartphone.");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.no_new_app", "The apps on those SD cards are already installed. There are no new apps to add right now.");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.install", "Please install them.");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.verify", "Please check it for me.");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.back", "I need a little more time.");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.done", "All done! The apps from your SD cards are installed. Open your smartphone and you will find them there.");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.verified", "Everything checks out. Your phone already has the app on this SD card, so it does not need to be installed again.");
        add("dialogue.incandescentveritycore.cobble_merchant.upgrade.finish", "Thank you!");
        add("dialogue.incandescentveritycore.cobble_merchant.leave", "Not right now, thank you.");
        // Labels for the odds screen; the footer explains in text how entries are drawn, and none
        // of these strings take arguments.
        add("gui.incandescentveritycore.black_market_probability.title", "Mysterious Shop Odds");
        add("gui.incandescentveritycore.black_market_probability.subtitle", "Available catalogue · Chance per refresh");
        add("gui.incandescentveritycore.black_market_probability.item", "Item");
        add("gui.incandescentveritycore.black_market_probability.price", "Price");
        add("gui.incandescentveritycore.black_market_probability.chance", "Chance");
        add("gui.incandescentveritycore.black_market_probability.footer", "Guaranteed items appear every refresh. Other items are selected by group or weight without duplicates.");
        add("gui.incandescentveritycore.black_market_probability.back", "Back");
        add("gui.incandescentveritycore.arcade_collateral.title", "Sabrina's Pokemon Collateral");
        // One placeholder for the coin balance.
        add("gui.incandescentveritycore.arcade_collateral.balance", "Coins: %s");
        add("gui.incandescentveritycore.arcade_collateral.list", "Pokemon Held as Collateral");
        add("gui.incandescentveritycore.arcade_collateral.party", "Current Party · Select a Pokemon to pledge");
        // Uses positional placeholders, so arguments (2, 5) give "Page 2 / 5"; the indices let
        // another language reorder the numbers without changing the caller.
        add("gui.incandescentveritycore.arcade_collateral.page", "Page %1$s / %2$s");
        add("gui.incandescentveritycore.arcade_collateral.empty", "No Pokemon are currently held as collateral");
        // One placeholder for the number of days, so 3 reads "3 days remaining".
        add("gui.incandescentveritycore.arcade_collateral.remaining", "%s days remaining");
        // Positional again: %1$s is the Pokémon and %2$s the coin amount, so ("Pikachu", 200)
        // reads "Pledge Pikachu for 200 coins?".
        add("gui.incandescentveritycore.arcade_collateral.confirm.pledge", "Pledge %1$s for %2$s coins?");
        add("gui.incandescentveritycore.arcade_collateral.confirm.redeem", "Redeem %s?");
        add("gui.incandescentveritycore.arcade_collateral.confirm.purchase", "Purchase %s?");
        add("gui.incandescentveritycore.arcade_collateral.confirm.price", "Cost: %s coins");
        add("gui.incandescentveritycore.arcade_collateral.confirm.yes", "Confirm");
        add("gui.incandescentveritycore.arcade_collateral.confirm.no", "Cancel");
        // Status lines for the collateral screen; none take arguments.
        add("gui.incandescentveritycore.arcade_collateral.status.pledged", "Pokemon pledged and coins deposited.");
        add("gui.incandescentveritycore.arcade_collateral.status.redeemed", "Pokemon redeemed.");
        add("gui.incandescentveritycore.arcade_collateral.status.purchased", "Purchase complete. The Pokemon was sent to your party or PC.");
        add("gui.incandescentveritycore.arcade_collateral.status.pokemon_missing", "That Pokemon is no longer in your party.");
        add("gui.incandescentveritycore.arcade_collateral.status.insufficient_coins", "You do not have enough Arcade Coins.");
        add("gui.incandescentveritycore.arcade_collateral.status.already_sold", "Another player already bought that Pokemon.");
        add("gui.incandescentveritycore.arcade_collateral.status.storage_full", "Your party and PC are full.");
        // "level 10" and "one Pokemon per game day" are literal text describing limits enforced
        // elsewhere.
        add("gui.incandescentveritycore.arcade_collateral.status.level_required", "Only Pokemon level 10 or higher can be pledged.");
        add("gui.incandescentveritycore.arcade_collateral.status.daily_limit", "You can pledge only one Pokemon per game day.");
        add("gui.incandescentveritycore.arcade_collateral.status.invalid_pokemon", "The Pokemon data could not be read. The trade was cancelled.");
        add("gui.incandescentveritycore.arcade_collateral.status.merchant_unavailable", "You are too far from Sabrina to trade.");
        // Block name key, using the block prefix rather than item.
        add("block.incandescentveritycore.pokemon_box", "Prof. Maplestone's Briefcase");
        add("item.incandescentveritycore.letter_to_doctor", "Letter for Prof. Maplestone");
        // Item descriptions use the same id as the item with .description added.
        add("item.incandescentveritycore.letter_to_doctor.description", "The letter Mom asked me to deliver to Prof. Maplestone");
        add("item.incandescentveritycore.half_love_ball", "Half Love Ball");
        add("item.incandescentveritycore.half_love_ball.description", "A gift from May after defeating Ditto. Keep it safe!");
        add("item.incandescentveritycore.wishing_star_clue_note", "Wishing Star Clue Note");
        add("item.incandescentveritycore.wishing_star_clue_note.description", "A clue from the Electric-type Gym Leader marking the Wishing Weald.");
        add("item.incandescentveritycore.love_ball", "Love Ball");
        add("item.incandescentveritycore.love_ball.description", "A special Poké Ball carrying heartfelt affection");
        add("item.incandescentveritycore.sd_card", "SD Card");
        add("item.incandescentveritycore.sd_card.description", "A portable memory card used to store important data");
        // Each call adds the card's name key and a .description key holding the shared upgrade
        // sentence; "pc_app_sd_card" yields item.incandescentveritycore.pc_app_sd_card and
        // item.incandescentveritycore.pc_app_sd_card.description.
        addSdCard("nature_compass_app_sd_card", "SD Card with Nature's Compass App");
        addSdCard("structure_compass_app_sd_card", "SD Card with Explorer's Compass App");
        addSdCard("waystone_app_sd_card", "SD Card with Waystone App");
        addSdCard("healing_app_sd_card", "SD Card with Healing App");
        addSdCard("pc_app_sd_card", "SD Card with PC App");
        addSdCard("cloud_app_sd_card", "SD Card with Cloud App");
        addSdCard("pokedex_app_sd_card", "SD Card with Pokédex App");
        addSdCard("pokemon_tracker_app_sd_card", "SD Card with Pokémon Tracker App");
        addSdCard("fishing_navigator_app_sd_card", "SD Card with Fishing Navigator App");
        addSdCard("ultra_space_app_sd_card", "SD Card with Ultra Space Travel App");
        // Added directly rather than through addSdCard, so this card gets its own description
        // instead of the shared upgrade sentence.
        add("item.incandescentveritycore.mine_chat_app_sd_card", "SD Card with MineChat App");
        add("item.incandescentveritycore.mine_chat_app_sd_card.description", "A backup MineChat installer; every smartphone already includes this app.");
        add("item.incandescentveritycore.fresh_water", "Fresh Water");
        add("item.incandescentveritycore.fresh_water.description", "Mineral-rich water that restores 30 HP to one Pokémon.");
        // These keys use another mod's namespace, so they name that mod's badge items wherever
        // those exact keys are looked up.
        add("item.badgebox.rock_badge", "Rock Badge");
        add("item.badgebox.grass_badge", "Grass Badge");
        add("item.badgebox.ghost_badge", "Ghost Badge");
        add("item.badgebox.ice_badge", "Ice Badge");
        add("item.badgebox.fire_badge", "Ember Badge");
        add("item.badgebox.badgesbox", "Badge Box");
        // Labels for smartphone actions, under a namespace shared with the smartphone mod.
        add("cobblemon_smartphone.action.xaero_map", "Open World Map");
        add("cobblemon_smartphone.action.structure_compass", "Open Explorer's Compass");
        add("cobblemon_smartphone.action.nature_compass", "Open Nature's Compass");
        add("cobblemon_smartphone.action.fishing_navigator", "Open Fishing Navigator");
        add("cobblemon_smartphone.action.ultra_space", "Ultra Space Travel");
        add("cobblemon_smartphone.action.mine_chat", "Open MineChat");
        // Ultra Space travel messages; each is a plain sentence with no placeholder.
        add("msg.incandescentveritycore.ultra_space.teleport_in_battle", "Ultra Space travel is unavailable during battle.");
        add("msg.incandescentveritycore.ultra_space.wrong_dimension", "Ultra Space travel is only available in the Overworld or Ultra Space.");
        add("msg.incandescentveritycore.ultra_space.dimension_missing", "Ultra Space cannot be reached. Make sure the Ultra Space dimension is loaded.");
        add("msg.incandescentveritycore.ultra_space.entered", "Entered Ultra Space.");
        add("msg.incandescentveritycore.ultra_space.returned", "Returned to the Overworld.");
        add("msg.incandescentveritycore.story_teleport.in_battle", "Story destination travel is unavailable during battle.");
        // Creative tab title key; it has no namespace suffix beyond the mod id.
        add("itemGroup.incandescentveritycore", "Cobblemon: Incandescent Verity");
        // Inherited helper, called last; it adds the story entries to the same table.
        addStoryTranslations();
    }

    /**
     * Builds two keys from one id: the name under item.incandescentveritycore.<id> and a
     * .description sibling with a fixed sentence, so every card added here shares that
     * description. A card that needs different text must be added directly, as the MineChat card
     * is.
     */
    private void addSdCard(String id, String name) {
        add("item.incandescentveritycore." + id, name);
        add("item.incandescentveritycore." + id + ".description", "Can be used at the Sootopolis City phone shop to upgrade your smartphone and unlock the corresponding app.");
    }

    /**
     * Prefixes the id with merchant_ under the entity namespace, so the id must be the suffix of
     * the merchant entity's registered name.
     */
    private void addMerchant(String id, String name) {
        add("entity.incandescentveritycore.merchant_" + id, name);
    }

    /**
     * Places the id under the lapilaz waypoint prefix; only the display name is localized, and the
     * id must stay as it is used where the waypoints are created.
     */
    private void addLapilazWaypoint(String id, String name) {
        add("waypoint.incandescentveritycore.lapilaz." + id, name);
    }

    /**
     * Adds one name per region, keyed by a genN_region suffix for N from 1 to 9. The suffixes have
     * to match the region ids that the legendary quest code uses when it looks up these names.
     */
    private void addLegendaryRegions() {
        add("quest.incandescentveritycore.growth.legendary.region.gen1_kanto", "Kanto");
        add("quest.incandescentveritycore.growth.legendary.region.gen2_johto", "Johto");
        add("quest.incandescentveritycore.growth.legendary.region.gen3_hoenn", "Hoenn");
        add("quest.incandescentveritycore.growth.legendary.region.gen4_sinnoh", "Sinnoh");
        add("quest.incandescentveritycore.growth.legendary.region.gen5_unova", "Unova");
        add("quest.incandescentveritycore.growth.legendary.region.gen6_kalos", "Kalos");
        add("quest.incandescentveritycore.growth.legendary.region.gen7_alola", "Alola");
        add("quest.incandescentveritycore.growth.legendary.region.gen8_galar", "Galar");
        add("quest.incandescentveritycore.growth.legendary.region.gen9_paldea", "Paldea");
    }

}
