// Stand-in for Mojang authlib (not available here): only the members this project calls.
package com.mojang.authlib.properties;

import java.util.Collection;
import java.util.List;

/** An account's properties, several per name; an offline account has none. */
public class PropertyMap {
    public Collection<Property> get(String name) { return List.of(); }
}
