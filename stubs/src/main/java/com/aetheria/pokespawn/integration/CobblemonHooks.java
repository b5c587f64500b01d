// Stand-in for Aetheria PokeSpawn (not available here): only the members this project calls.
package com.aetheria.pokespawn.integration;

public class CobblemonHooks {
}
