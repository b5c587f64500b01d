// Stand-in for Mojang authlib (not available here): only the members this project calls.
package com.mojang.authlib.minecraft;

import java.time.Instant;

/** A ban on an account; expires is null for a permanent one. */
public record BanDetails(Instant expires) {
}
