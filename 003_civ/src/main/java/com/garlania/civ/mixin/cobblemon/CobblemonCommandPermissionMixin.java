/*
 * Adds a permission gate in front of every Brigadier dispatch made through execute(ParseResults).
 * The name of the first parsed node picks a Cobblemon permission. A source below that permission's
 * level gets the generic permission error and a result of 0, and the command does not run. Roots
 * not listed in permissionFor, and sources that are not a CommandSourceStack, pass straight
 * through to normal dispatch. For commands with self and other variants, hasOtherTarget inspects
 * the parsed nodes to choose between the two permissions.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.api.permission.CobblemonPermissions;
import com.cobblemon.mod.common.api.permission.Permission;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Checks the permission level of Cobblemon commands before they are executed.
 */
@Mixin(value = CommandDispatcher.class, remap = false)
public abstract class CobblemonCommandPermissionMixin {

    /**
     * Injected at the HEAD of the dispatcher itself, so it sees every command executed this way,
     * not only Cobblemon ones, and runs before the command's executor.
     */
    @Inject(
            method = "execute(Lcom/mojang/brigadier/ParseResults;)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void civ$verifyCobblemonPermission(ParseResults<?> parse, CallbackInfoReturnable<Integer> cir) {
        // Only Minecraft command sources carry a permission level to check; any other source type
        // is left to the original method.
        if (!(parse.getContext().getSource() instanceof CommandSourceStack source)) {
            return;
        }

        // The root is the first parsed node's name, for example "pokeheal" for "/pokeheal"; when
        // nothing was parsed, the fallback "" matches no case, so the check is skipped.
        String root = parse.getContext().getNodes().stream()
                .findFirst()
                .map(ParsedCommandNode::getNode)
                .map(CommandNode::getName)
                .orElse("");
        Permission permission = permissionFor(root, parse.getContext());
        // hasPermission passes when the source's level is at or above the permission's numeric
        // level, and the command then runs normally.
        if (permission != null && !source.hasPermission(permission.getLevel().getNumericalValue())) {
            source.sendFailure(Component.translatable("commands.generic.permission"));
            // Setting a return value cancels the original method, so the command body never runs
            // and the caller sees 0 alongside the failure message.
            cir.setReturnValue(0);
        }
    }

    @SuppressWarnings("deprecation")
    private static Permission permissionFor(String root, CommandContextBuilder<?> context) {
        // Matching is exact and case-sensitive on the root name, and aliases share one permission;
        // a root not listed here returns null, which the caller treats as needing no check.
        return switch (root) {
            case "spawnpokemon", "pokespawn", "spawnpokemonat", "pokespawnat" -> CobblemonPermissions.getSPAWN_POKEMON();
            case "givepokemon", "pokegive" -> CobblemonPermissions.getGIVE_POKEMON_SELF();
            case "givepokemonother", "pokegiveother" -> CobblemonPermissions.getGIVE_POKEMON_OTHER();
            // The self or other variant is chosen from the parsed arguments: for example,
            // "pokeheal" alone gives HEAL_POKEMON_SELF, while a parse that includes a node named
            // player gives HEAL_POKEMON_OTHER.
            case "healpokemon", "pokeheal" -> hasOtherTarget(context)
                    ? CobblemonPermissions.getHEAL_POKEMON_OTHER()
                    : CobblemonPermissions.getHEAL_POKEMON_SELF();
            case "giveallpokemon", "giveall" -> CobblemonPermissions.getGIVE_ALL_POKEMON();
            case "spawnallpokemon", "spawnall" -> CobblemonPermissions.getSPAWN_ALL_POKEMON();
            case "levelup" -> hasOtherTarget(context)
                    ? CobblemonPermissions.getLEVEL_UP_OTHER()
                    : CobblemonPermissions.getLEVEL_UP_SELF();
            case "pc" -> CobblemonPermissions.getPC();
            case "pcsearch" -> CobblemonPermissions.getPC_SEARCH();
            case "pokebox" -> CobblemonPermissions.getPOKEBOX();
            case "pokemonedit", "pokeedit" -> hasOtherTarget(context)
                    ? CobblemonPermissions.getPOKEMON_EDIT_OTHER()
                    : CobblemonPermissions.getPOKEMON_EDIT_SELF();
            // The explicit -other roots always need the other-player permission, whatever
            // arguments were parsed.
            case "pokemoneditother", "pokeeditother" -> CobblemonPermissions.getPOKEMON_EDIT_OTHER();
            // Restart commands reuse the Pokémon edit permissions, with the same self/other split
            // as editing.
            case "pokemonrestart", "pokerestart" -> hasOtherTarget(context)
                    ? CobblemonPermissions.getPOKEMON_EDIT_OTHER()
                    : CobblemonPermissions.getPOKEMON_EDIT_SELF();
            case "pokemonrestartother", "pokerestartother" -> CobblemonPermissions.getPOKEMON_EDIT_OTHER();
            case "clearpc" -> CobblemonPermissions.getCLEAR_PC();
            case "clearparty" -> CobblemonPermissions.getCLEAR_PARTY();
            case "friendship" -> CobblemonPermissions.getFRIENDSHIP();
            case "helditem" -> CobblemonPermissions.getHELD_ITEM();
            case "teach" -> CobblemonPermissions.getTEACH();
            case "getnbt" -> CobblemonPermissions.getGET_NBT();
            case "freezepokemon" -> CobblemonPermissions.getFREEZE_POKEMON();
            // All three mark commands share the change-mark permission.
            case "markgive", "markgiveall", "marktake" -> CobblemonPermissions.getCHANGE_MARK();
            case "renamebox" -> CobblemonPermissions.getRENAMEBOX();
            case "changeboxcount" -> CobblemonPermissions.getCHANGE_BOX_COUNT();
            case "changeboxwallpaper" -> CobblemonPermissions.getCHANGE_WALLPAPER();
            case "pokedex" -> CobblemonPermissions.getPOKEDEX();
            case "pctake", "takepokemon" -> CobblemonPermissions.getTAKE_POKEMON();
            case "abandonmultiteam" -> CobblemonPermissions.getABANDON_MULTITEAM();
            case "spawnnpc" -> CobblemonPermissions.getSPAWN_NPC();
            case "npcdelete" -> CobblemonPermissions.getNPC_DELETE();
            case "npcedit" -> CobblemonPermissions.getNPC_EDIT();
            case "cobblemonconfig" -> CobblemonPermissions.getCOBBLEMON_CONFIG_RELOAD();
            case "calculateseatpositions" -> CobblemonPermissions.getCALCULATE_SEAT_POSITIONS();
            case "changeeyeheight" -> CobblemonPermissions.getCHANGE_EYE_HEIGHT();
            case "changescaleandsize" -> CobblemonPermissions.getCHANGE_SCALE_AND_SIZE();
            case "changewalkspeed" -> CobblemonPermissions.getCHANGE_WALK_SPEED();
            case "applyplayertexture" -> CobblemonPermissions.getAPPLY_PLAYER_TEXTURE();
            case "behaviouredit" -> CobblemonPermissions.getBEHAVIOUR_EDIT();
            case "transformmodelpart" -> CobblemonPermissions.getTRANSFORM_MODEL_PART();
            case "bedrockparticle" -> CobblemonPermissions.getBEDROCK_PARTICLE();
            case "checkspawns" -> CobblemonPermissions.getCHECKSPAWNS();
            case "opendialogue" -> CobblemonPermissions.getOPEN_DIALOGUE();
            case "openstarterscreen" -> CobblemonPermissions.getOPEN_STARTER_SCREEN();
            case "runmolang" -> CobblemonPermissions.getRUN_MOLANG();
            case "runmolangscript" -> CobblemonPermissions.getRUN_MOLANG_SCRIPT();
            case "spectatebattle" -> CobblemonPermissions.getSPECTATE_BATTLE();
            case "stopbattle" -> CobblemonPermissions.getSTOP_BATTLE();
            case "unlockpcboxwallpaper" -> CobblemonPermissions.getUNLOCK_PC_BOX_WALLPAPER();
            case "querylearnset" -> CobblemonPermissions.getQUERY_LEARNSET();
            case "testpartyslot" -> CobblemonPermissions.getTEST_PARTY_SLOT();
            case "testpcslot" -> CobblemonPermissions.getTEST_PC_SLOT();
            case "teststore" -> CobblemonPermissions.getTEST_STORE();
            default -> null;
        };
    }

    /**
     * True when any parsed node, the root included, is named player or target in any letter case;
     * only node names are checked, not the values given for them.
     */
    private static boolean hasOtherTarget(CommandContextBuilder<?> context) {
        return context.getNodes().stream().anyMatch(node -> {
            String name = node.getNode().getName().toLowerCase(Locale.ROOT);
            return name.equals("player") || name.equals("target");
        });
    }
}
