// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud.quest.journal;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.List;

/** The quest journal; it lists nothing here. */
public class QuestJournalScreen extends Screen {
    public QuestJournalScreen() {
        super(Component.empty());
    }

    public JournalTypes.Tab getCurrentTab() {
        return JournalTypes.Tab.ACTIVE;
    }

    public List<JournalTypes.QuestListEntry> getCurrentEntries() {
        return List.of();
    }

    public int getSelectedIndex() {
        return -1;
    }

    public void playClick() {
    }
}
