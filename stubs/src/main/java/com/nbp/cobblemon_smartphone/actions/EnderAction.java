// Stand-in for Cobblemon Smartphone (not available here): only the members this project calls.
package com.nbp.cobblemon_smartphone.actions;

public class EnderAction {
}
