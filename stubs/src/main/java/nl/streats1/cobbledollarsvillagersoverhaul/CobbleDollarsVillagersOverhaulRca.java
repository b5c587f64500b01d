// Stand-in for CobbleDollars Villagers Overhaul (not available here): only the members this project calls.
package nl.streats1.cobbledollarsvillagersoverhaul;

public class CobbleDollarsVillagersOverhaulRca {
}
