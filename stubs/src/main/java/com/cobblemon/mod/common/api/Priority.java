// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api;

/** Order in which subscribers of an event run, highest first. */
public enum Priority { HIGHEST, NORMAL, LOWEST }
