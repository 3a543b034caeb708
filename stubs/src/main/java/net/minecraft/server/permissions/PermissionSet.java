// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.permissions;

/** What a command source or player may do: an operator level (0 = none, 2 = gamemasters, 4 = owner). */
public record PermissionSet(int level) {
}
