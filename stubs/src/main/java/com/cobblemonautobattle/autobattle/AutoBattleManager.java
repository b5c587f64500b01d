// Stand-in for Cobblemon Auto Battle (not available here): only the members this project calls.
package com.cobblemonautobattle.autobattle;

public class AutoBattleManager {
}
