// Stand-in for YUNG's Better End Island (not available here): only the members this project calls.
package com.yungnickyoung.minecraft.betterendisland.module;

public class ConfigModule {
    public boolean useVanillaSpawnPlatform;
    public boolean useVanillaEndGateways;
    public boolean spawnCentralTowerInitially;
    public boolean spawnCentralTowerOnResummon;
    public boolean playBellSound;
}
