// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.runtime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.api.event.dialogue.DialogueNodeStartedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueAction;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.registry.DialogueActionTypes;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.guide.runtime.GuideUnlockService;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs dialogues, one session a player: a start opens the tree at its start node (ending the
 * player's earlier dialogue), a visible choice runs what it carries and goes to its target or ends
 * the dialogue, an automatic advance follows the node's next. Each node begun posts
 * DialogueNodeStartedEvent and each end posts DialogueEndedEvent. The client's screen is not run
 * here: nothing advances unless handleChoice or handleAutoAdvance is called.
 */
public class DialogueSessionManager {
    public static final DialogueSessionManager INSTANCE = new DialogueSessionManager();

    private final Map<UUID, DialogueSession> sessions = new ConcurrentHashMap<>();
    private final GuideUnlockService guides = new GuideUnlockService();

    /** A session on the registered tree, or null if there is no such tree. */
    public DialogueSession startDialogue(ServerPlayer player, Entity npc, String dialogueId, DialogueContext context) {
        DialogueTree tree = DialogueRegistry.INSTANCE.get(dialogueId);
        return tree == null ? null : open(player, npc, tree);
    }

    public DialogueSession startDialogue(ServerPlayer player, Entity npc, String dialogueId, DialogueContext context,
                                         NpcInteractionPolicy policy) {
        return startDialogue(player, npc, dialogueId, context);
    }

    public DialogueSession startDialogue(ServerPlayer player, DialogueTree tree) {
        return open(player, null, tree);
    }

    /** Null if the tree has no start node. */
    private DialogueSession open(ServerPlayer player, Entity npc, DialogueTree tree) {
        if (tree.getNode(tree.startNodeId()) == null) {
            return null;
        }
        endDialogue(player);
        DialogueSession session = new DialogueSession(player, tree, npc);
        sessions.put(player.getUUID(), session);
        nodeStarted(player, session);
        return session;
    }

    public boolean isInDialogue(ServerPlayer player) {
        return sessions.containsKey(player.getUUID());
    }

    public DialogueSession getSession(ServerPlayer player) {
        return sessions.get(player.getUUID());
    }

    public void endDialogue(ServerPlayer player) {
        DialogueSession session = sessions.remove(player.getUUID());
        if (session != null) {
            session.end();
            NeoForge.EVENT_BUS.post(new DialogueEndedEvent(player, session.getEntity(), session.getTree().dialogueId()));
        }
    }

    /**
     * Takes the choiceIndex-th visible choice of the current node: runs its events and actions,
     * unlocks its guides, reports its talks, then goes to its target. An index outside the visible
     * choices does nothing.
     */
    public void handleChoice(ServerPlayer player, int choiceIndex) {
        DialogueSession session = getSession(player);
        List<DialogueNode.Choice> visible = session == null ? List.of() : session.getVisibleChoices();
        if (choiceIndex < 0 || choiceIndex >= visible.size()) {
            return;
        }
        DialogueNode.Choice choice = visible.get(choiceIndex);
        choice.events().forEach(event -> event.accept(player, session.getEntity()));
        for (DialogueAction action : choice.actions()) {
            if (action instanceof DialogueAction.Custom custom && DialogueActionTypes.get(custom.type()) != null) {
                DialogueActionTypes.get(custom.type()).run(player, session, custom.data());
            }
        }
        choice.guidesToUnlock().forEach(guideId -> guides.grant(player, ResourceLocation.parse(guideId)));
        choice.talkNotifications().forEach(npcId -> QuestEventManager.notifyTalk(player, ResourceLocation.parse(npcId)));
        goTo(player, session, choice.target());
    }

    /** Follows the current node's automatic next; a node with neither next nor visible choices ends the dialogue. */
    public void handleAutoAdvance(ServerPlayer player) {
        DialogueSession session = getSession(player);
        DialogueNode node = session == null ? null : session.getCurrentNode();
        if (node == null) {
            return;
        }
        if (node.autoNext() != null) {
            goTo(player, session, node.autoNext());
        } else if (session.getVisibleChoices().isEmpty()) {
            endDialogue(player);
        }
    }

    public void onPlayerLogout(ServerPlayer player) {
        endDialogue(player);
    }

    /**
     * Moves the session to the node, or ends it when there is no such node; nothing if what ran
     * before has already ended or replaced the session.
     */
    private void goTo(ServerPlayer player, DialogueSession session, String nodeId) {
        if (sessions.get(player.getUUID()) != session) {
            return;
        }
        if (nodeId == null || session.getTree().getNode(nodeId) == null) {
            endDialogue(player);
            return;
        }
        session.moveTo(nodeId);
        nodeStarted(player, session);
    }

    private static void nodeStarted(ServerPlayer player, DialogueSession session) {
        NeoForge.EVENT_BUS.post(new DialogueNodeStartedEvent(player, session.getEntity(), session.getTree().dialogueId(),
                session.getCurrentNode().id(), session.getSayId()));
    }
}
