// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.raid;

public class Raid {
	private int raidOmenLevel;
}
