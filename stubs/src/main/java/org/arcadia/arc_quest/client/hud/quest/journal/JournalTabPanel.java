// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud.quest.journal;

public class JournalTabPanel {
}
