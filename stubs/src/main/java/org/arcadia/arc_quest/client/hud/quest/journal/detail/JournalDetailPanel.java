// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud.quest.journal.detail;

import net.minecraft.client.gui.GuiGraphics;
import org.arcadia.arc_quest.client.hud.quest.journal.QuestJournalScreen;

public class JournalDetailPanel {
    /** Draws a journal button; nothing is drawn here. */
    public static void drawCyberButton(GuiGraphics graphics, QuestJournalScreen screen, int x, int y, int width, int height,
                                       String label, int color, float hover, boolean hovered) {
    }
}
