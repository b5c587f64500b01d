// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

/** When a quest counts as completed: all phases done, or one given phase done. */
public enum QuestCompletionPolicy { ALL, SPECIFIC_PHASE }
