// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;

/** Fired when a player breeds two animals. Vanilla criteria listening here are not modelled: the call itself is the event. */
public class BredAnimalsTrigger {
	public void trigger(ServerPlayer player, Animal parent, Animal partner, AgeableMob offspring) {
	}
}
