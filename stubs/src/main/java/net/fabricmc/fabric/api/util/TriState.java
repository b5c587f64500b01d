// Stand-in for Fabric API (net.fabricmc.fabric-api) (not available here): only the members this project calls.
package net.fabricmc.fabric.api.util;

public enum TriState { FALSE, DEFAULT, TRUE }
