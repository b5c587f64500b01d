// Stand-in for YUNG's Better End Island (not available here): only the members this project calls.
package com.yungnickyoung.minecraft.betterendisland.world;

public enum DragonRespawnStage {
}
