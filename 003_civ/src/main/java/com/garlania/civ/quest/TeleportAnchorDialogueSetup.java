/*
 * Builds the teleport anchor NPC's dialogue tree, registers it with ArcQuestAPI and binds the NPC
 * entity type to it, with both steps keyed by the same DIALOGUE_ID. register() obtains the tree
 * from createDialogue(); bindNpcEntity() ties the entity type to that id. The main menu filters
 * destination choices per player, by the dimension the NPC stands in and by boolean flags from
 * CIVPlayerDataManager. An open destination plays a line, waits, then offers one confirm choice
 * that teleports the player and closes the dialogue. A locked destination plays a refusal and
 * returns to the menu after a delay.
 */
package com.garlania.civ.quest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueCondition;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;

/**
 * 传送锚点 NPC 的对话树注册。
 *
 * <p>传送可用性由 {@link CIVPlayerDataManager} 中的玩家标志判定：
 * <ul>
 *   <li>{@code canEnterOverworld / canEnterGyms / canEnterLapilazCity}。</li>
 * </ul>
 */
public final class TeleportAnchorDialogueSetup {
    /**
     * Serves three roles: the tree id passed to the builder, the key used when binding the entity,
     * and the prefix that id() puts on every spoken line's identifier.
     */
    private static final String DIALOGUE_ID = "incandescentveritycore:teleport_anchor";

    private TeleportAnchorDialogueSetup() {
    }

    /**
     * Each call builds a new tree through createDialogue() before handing it to the API.
     */
    public static void register() {
        ArcQuestAPI.registerDialogueTree(createDialogue());
        CIVCoreMod.LOGGER.info("Registered teleport anchor dialogue: {}", DIALOGUE_ID);
    }

    // ------------------------------------------------------------------------
    //  Conditions
    // ------------------------------------------------------------------------

    private static boolean notInDimension(final Entity npc, final ResourceKey<Level> dim) {
        // Checks the NPC's level, not the player's, so the anchor hides only the destination it is
        // standing in. Keys are compared by reference with !=, not by equals.
        return npc.level().dimension() != dim;
    }

    /** 当前不在指定维度时显示。 */
    private static DialogueCondition dimNot(final ResourceKey<Level> dim) {
        return DialogueCondition.CustomCondition.create((player, npc) -> notInDimension(npc, dim));
    }

    /** 当前不在指定维度 且 有权限进入时显示。 */
    private static DialogueCondition dimNotAndCanEnter(final ResourceKey<Level> dim,
                                                       final CIVPlayerDataManager.BoolData perm) {
        // Because && short-circuits, the permission flag is read only when the NPC is outside the
        // target dimension.
        return DialogueCondition.CustomCondition.create((player, npc) ->
                notInDimension(npc, dim) && perm.get(player));
    }

    /** 当前不在指定维度 且 没有权限进入时显示。 */
    private static DialogueCondition dimNotAndCannotEnter(final ResourceKey<Level> dim,
                                                          final CIVPlayerDataManager.BoolData perm) {
        // This is the exact complement of dimNotAndCanEnter for the same flag, so outside the
        // target dimension one of each open/locked pair appears. For example, with the NPC in the
        // research institute and canEnterGyms false, to_gyms_locked is shown and to_gyms is
        // hidden. With the NPC inside the gyms, neither is shown.
        return DialogueCondition.CustomCondition.create((player, npc) ->
                notInDimension(npc, dim) && !perm.get(player));
    }

    // ------------------------------------------------------------------------
    //  Dialogue tree
    // ------------------------------------------------------------------------

    private static DialogueTree createDialogue() {
        // Every node below is added to this one builder, and goTo/autoNext targets refer to node
        // names that are defined later in the same builder.
        final DialogueTreeBuilder b = DialogueTreeBuilder.create(DIALOGUE_ID);

        b.npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.9bac41aba577"));

        // ── 主选单 ───────────────────────────────────────────────────────────────
        b.node("where_to_go")
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.teleport_anchor.where_to_go"),
                        id("where_to_go"))

                // ── 研究所：已在研究所时隐藏
                .choiceIf("to_research_institute",
                        dimNot(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY),
                        DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.choice.to_research_institute.627565690dfe"),
                        c -> c.goTo("tp_research_institute"))

                // ── Lapilaz 城：可前往（已解锁）
                .choiceIf("to_lapilaz_city",
                        dimNotAndCanEnter(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                CIVPlayerDataManager.canEnterLapilazCity),
                        DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.choice.to_lapilaz_city.ea8d963b8600"),
                        c -> c.goTo("tp_lapilaz_city"))
                // ── Lapilaz 城：未解锁
                .choiceIf("to_lapilaz_city_locked",
                        dimNotAndCannotEnter(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                CIVPlayerDataManager.canEnterLapilazCity),
                        DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.choice.to_lapilaz_city_locked.ea8d963b8600"),
                        c -> c.goTo("locked_response"))

                // ── 道场：可前往
                .choiceIf("to_gyms",
                        dimNotAndCanEnter(CIVDimensions.GYMS_LEVEL_KEY,
                                CIVPlayerDataManager.canEnterGyms),
                        DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.choice.to_gyms.7e8a603cfceb"),
                        c -> c.goTo("tp_gyms"))
                // ── 道场：未解锁
                .choiceIf("to_gyms_locked",
                        dimNotAndCannotEnter(CIVDimensions.GYMS_LEVEL_KEY,
                                CIVPlayerDataManager.canEnterGyms),
                        DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.choice.to_gyms_locked.7e8a603cfceb"),
                        c -> c.goTo("locked_response"))

                // ── 主世界：可前往
                .choiceIf("to_overworld",
                        dimNotAndCanEnter(Level.OVERWORLD,
                                CIVPlayerDataManager.canEnterOverworld),
                        DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.choice.to_overworld.3b0104510282"),
                        c -> c.goTo("tp_overworld"))
                // ── 主世界：未解锁
                .choiceIf("to_overworld_locked",
                        dimNotAndCannotEnter(Level.OVERWORLD,
                                CIVPlayerDataManager.canEnterOverworld),
                        DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.choice.to_overworld_locked.3b0104510282"),
                        c -> c.goTo("locked_response"))

        // ── 未解锁时的提示（延迟后自动返回主选单）
        ;
        // All three locked choices lead here. After a delay of 3400, autoNext goes back to
        // where_to_go, so the menu's conditions are evaluated again.
        b.node("locked_response")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.locked_response"), id("locked_response"))
                .delay(3400)
                .autoNext("where_to_go");

        // ── 前往研究所：先播台词，再确认传送
        b.node("tp_research_institute")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.tp_research_institute"), id("tp_research_institute"))
                .delay(3800)
                .autoNext("do_tp_research_institute");
        // A teleport runs only when the player picks this choice. The event fires first, and then
        // close() ends the dialogue.
        b.node("do_tp_research_institute")
                .choice("confirm_research", DialogueText.literal("……"), c ->
                        c.addEvents((player, npc) ->
                                WorldUtils.teleportToResearchInstitute(player))
                                .close());

        // ── 前往 Lapilaz 城：先播台词，再确认传送
        b.node("tp_lapilaz_city")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.tp_lapilaz_city"), id("tp_lapilaz_city"))
                .delay(2800)
                .autoNext("do_tp_lapilaz_city");
        // Uses the same confirm pattern as the research institute branch, but calls
        // teleportToLapilazCity.
        b.node("do_tp_lapilaz_city")
                .choice("confirm_lapilaz", DialogueText.literal("……"), c ->
                        c.addEvents((player, npc) ->
                                WorldUtils.teleportToLapilazCity(player))
                                .close());

        // ── 前往道场：先播台词，再确认传送
        b.node("tp_gyms")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.tp_gyms"), id("tp_gyms"))
                .delay(3200)
                .autoNext("do_tp_gyms");
        // Uses the same confirm pattern and calls teleportToGyms.
        b.node("do_tp_gyms")
                .choice("confirm_gyms", DialogueText.literal("……"), c ->
                        c.addEvents((player, npc) ->
                                WorldUtils.teleportToGyms(player))
                                .close());

        // ── 返回主世界：先播台词，再确认传送
        b.node("tp_overworld")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.teleport_anchor.tp_overworld"), id("tp_overworld"))
                .delay(2800)
                .autoNext("do_tp_overworld");
        // Uses the same confirm pattern and calls teleportToOverworld.
        b.node("do_tp_overworld")
                .choice("confirm_overworld", DialogueText.literal("……"), c ->
                        c.addEvents((player, npc) ->
                                WorldUtils.teleportToOverworld(player))
                                .close());

        return b.build();
    }

    /**
     * 将对话树绑定到 {@link CIVEntities#TELEPORT_ANCHOR} NPC 实体。
     */
    public static void bindNpcEntity() {
        // The binding refers to the tree by its id string, so the NPC's dialogue only works if a
        // tree is registered under DIALOGUE_ID.
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.TELEPORT_ANCHOR.get(), DIALOGUE_ID);
        CIVCoreMod.LOGGER.info("Bound teleport anchor entity to dialogue: {}", DIALOGUE_ID);
    }

    /**
     * Builds the identifier that goes with each say call by appending the node name after an
     * underscore. For example, id("tp_gyms") gives
     * "incandescentveritycore:teleport_anchor_tp_gyms".
     */
    private static String id(final String path) {
        return DIALOGUE_ID + "_" + path;
    }
}
