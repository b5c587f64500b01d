// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

/** A quest's category, with the colour its texts use. */
public enum QuestCategory {
    ARCHON(0xFFAA00),
    ADVENTURE(0x55AAFF);

    private final int themeColor;

    QuestCategory(int themeColor) {
        this.themeColor = themeColor;
    }

    public int getThemeColor() {
        return themeColor;
    }
}
