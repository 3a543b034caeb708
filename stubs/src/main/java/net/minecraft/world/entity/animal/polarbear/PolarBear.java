// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.polarbear;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class PolarBear extends Animal {
	public PolarBear(EntityType<? extends PolarBear> type, Level level) {
		super(type, level);
	}
}
