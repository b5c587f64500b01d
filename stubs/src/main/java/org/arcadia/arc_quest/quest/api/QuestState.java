// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

public enum QuestState { ACTIVE, COMPLETED, FAILED }
