// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import de.norteno.mixin.BrewingStandMenuAccess;

import net.minecraft.world.Container;

/** The brewing stand screen on the server, bound to the stand's container. */
public class BrewingStandMenu extends AbstractContainerMenu implements BrewingStandMenuAccess {
	private final Container brewingStand;

	public BrewingStandMenu(Container brewingStand) {
		this.brewingStand = brewingStand;
	}

	@Override
	public Container mcpets$stand() {
		return brewingStand;
	}
}
