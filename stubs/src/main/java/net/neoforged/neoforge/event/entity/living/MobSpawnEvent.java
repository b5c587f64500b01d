// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Events about a mob being spawned. */
public abstract class MobSpawnEvent extends Event {
    private final Mob entity;
    private final Level level;

    protected MobSpawnEvent(Mob entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Mob getEntity() { return entity; }
    public Level getLevel() { return level; }

    /** Asks whether the mob may spawn where it stands; FAIL forbids it, SUCCEED allows it, DEFAULT leaves it to the game. */
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result { SUCCEED, DEFAULT, FAIL }

        private Result result = Result.DEFAULT;

        public PositionCheck(Mob entity, Level level) { super(entity, level); }

        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
    }
}
