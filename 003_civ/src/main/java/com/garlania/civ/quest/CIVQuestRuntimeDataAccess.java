/*
 * Declares one method that takes a phase id and returns a boolean.
 */
package com.garlania.civ.quest;

public interface CIVQuestRuntimeDataAccess {
    boolean civ$abandonPhase(String phaseId);
}
