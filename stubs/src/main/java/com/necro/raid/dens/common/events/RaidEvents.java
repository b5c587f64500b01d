// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class RaidEvents {
    public static final Observable<RaidDenSpawnEvent> RAID_DEN_SPAWN = new Observable<>();

    private RaidEvents() {}

    /** Subscribers are called with each event emitted. */
    public static class Observable<T> {
        private final List<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();

        public void subscribe(Consumer<T> subscriber) { subscribers.add(subscriber); }

        public void emit(T event) { subscribers.forEach(subscriber -> subscriber.accept(event)); }
    }

    /** A raid den has spawned at a position. */
    public static class RaidDenSpawnEvent {
        private final ServerLevel level;
        private final BlockPos blockPos;

        public RaidDenSpawnEvent(ServerLevel level, BlockPos blockPos) {
            this.level = level;
            this.blockPos = blockPos;
        }

        public ServerLevel getLevel() { return level; }

        public BlockPos getBlockPos() { return blockPos; }
    }
}
