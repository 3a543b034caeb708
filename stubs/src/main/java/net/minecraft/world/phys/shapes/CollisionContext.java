// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
	static CollisionContext empty() {
		return new CollisionContext() {};
	}
}
