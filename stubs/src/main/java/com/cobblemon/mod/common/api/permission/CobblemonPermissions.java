// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.permission;

/** Cobblemon's command permissions; each needs vanilla level 2 here. */
public final class CobblemonPermissions {
    private record Node(String node, PermissionLevel getLevel) implements Permission {}

    private CobblemonPermissions() {}

    /**
     * Each getter builds a new Node on every call, unlike Cobblemon, whose permissions are fixed
     * fields of a Kotlin object that return the same instance each time. Node is a record, so two
     * calls for one name still compare equal, because they have the same node string and level.
     */
    private static Permission of(String name) { return new Node("cobblemon." + name, PermissionLevel.CHEAT_COMMANDS_AND_COMMAND_BLOCKS); }

    public static Permission getABANDON_MULTITEAM() { return of("abandon_multiteam"); }
    public static Permission getAPPLY_PLAYER_TEXTURE() { return of("apply_player_texture"); }
    public static Permission getBEDROCK_PARTICLE() { return of("bedrock_particle"); }
    public static Permission getBEHAVIOUR_EDIT() { return of("behaviour_edit"); }
    public static Permission getCALCULATE_SEAT_POSITIONS() { return of("calculate_seat_positions"); }
    public static Permission getCHANGE_BOX_COUNT() { return of("change_box_count"); }
    public static Permission getCHANGE_EYE_HEIGHT() { return of("change_eye_height"); }
    public static Permission getCHANGE_MARK() { return of("change_mark"); }
    public static Permission getCHANGE_SCALE_AND_SIZE() { return of("change_scale_and_size"); }
    public static Permission getCHANGE_WALK_SPEED() { return of("change_walk_speed"); }
    public static Permission getCHANGE_WALLPAPER() { return of("change_wallpaper"); }
    public static Permission getCHECKSPAWNS() { return of("checkspawns"); }
    public static Permission getCLEAR_PARTY() { return of("clear_party"); }
    public static Permission getCLEAR_PC() { return of("clear_pc"); }
    public static Permission getCOBBLEMON_CONFIG_RELOAD() { return of("cobblemon_config_reload"); }
    public static Permission getFREEZE_POKEMON() { return of("freeze_pokemon"); }
    public static Permission getFRIENDSHIP() { return of("friendship"); }
    public static Permission getGET_NBT() { return of("get_nbt"); }
    public static Permission getGIVE_ALL_POKEMON() { return of("give_all_pokemon"); }
    public static Permission getGIVE_POKEMON_OTHER() { return of("give_pokemon_other"); }
    public static Permission getGIVE_POKEMON_SELF() { return of("give_pokemon_self"); }
    public static Permission getHEAL_POKEMON_OTHER() { return of("heal_pokemon_other"); }
    public static Permission getHEAL_POKEMON_SELF() { return of("heal_pokemon_self"); }
    public static Permission getHELD_ITEM() { return of("held_item"); }
    public static Permission getLEVEL_UP_OTHER() { return of("level_up_other"); }
    public static Permission getLEVEL_UP_SELF() { return of("level_up_self"); }
    public static Permission getNPC_DELETE() { return of("npc_delete"); }
    public static Permission getNPC_EDIT() { return of("npc_edit"); }
    public static Permission getOPEN_DIALOGUE() { return of("open_dialogue"); }
    public static Permission getOPEN_STARTER_SCREEN() { return of("open_starter_screen"); }
    public static Permission getPC() { return of("pc"); }
    public static Permission getPC_SEARCH() { return of("pc_search"); }
    public static Permission getPOKEBOX() { return of("pokebox"); }
    public static Permission getPOKEDEX() { return of("pokedex"); }
    public static Permission getPOKEMON_EDIT_OTHER() { return of("pokemon_edit_other"); }
    public static Permission getPOKEMON_EDIT_SELF() { return of("pokemon_edit_self"); }
    public static Permission getQUERY_LEARNSET() { return of("query_learnset"); }
    public static Permission getRENAMEBOX() { return of("renamebox"); }
    public static Permission getRUN_MOLANG() { return of("run_molang"); }
    public static Permission getRUN_MOLANG_SCRIPT() { return of("run_molang_script"); }
    public static Permission getSPAWN_ALL_POKEMON() { return of("spawn_all_pokemon"); }
    public static Permission getSPAWN_NPC() { return of("spawn_npc"); }
    public static Permission getSPAWN_POKEMON() { return of("spawn_pokemon"); }
    public static Permission getSPECTATE_BATTLE() { return of("spectate_battle"); }
    public static Permission getSTOP_BATTLE() { return of("stop_battle"); }
    public static Permission getTAKE_POKEMON() { return of("take_pokemon"); }
    public static Permission getTEACH() { return of("teach"); }
    public static Permission getTEST_PARTY_SLOT() { return of("test_party_slot"); }
    public static Permission getTEST_PC_SLOT() { return of("test_pc_slot"); }
    public static Permission getTEST_STORE() { return of("test_store"); }
    public static Permission getTRANSFORM_MODEL_PART() { return of("transform_model_part"); }
    public static Permission getUNLOCK_PC_BOX_WALLPAPER() { return of("unlock_pc_box_wallpaper"); }
}
