// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.data;

import java.util.concurrent.CompletableFuture;

/** Generates files in a data run. */
public interface DataProvider {
    CompletableFuture<?> run(CachedOutput output);

    String getName();
}
