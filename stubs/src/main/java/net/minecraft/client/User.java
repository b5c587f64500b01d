// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client;

/** Who is signed in to the client. */
public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String getName() { return name; }
}
