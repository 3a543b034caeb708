// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.permissions;

/** Passes for permission sets of at least this operator level. */
public record PermissionCheck(int level) {
	public boolean check(PermissionSet permissions) {
		return permissions.level() >= level;
	}
}
