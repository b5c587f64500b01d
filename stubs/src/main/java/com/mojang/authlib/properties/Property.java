// Stand-in for Mojang authlib (not available here): only the members this project calls.
package com.mojang.authlib.properties;

/** A signed value of an account, such as its skin textures. */
public record Property(String name, String value, String signature) {
}
