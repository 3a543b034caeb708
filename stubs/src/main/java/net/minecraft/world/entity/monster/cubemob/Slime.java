// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Slime extends AbstractCubeMob {
	public Slime(EntityType<? extends Slime> type, Level level) {
		super(type, level);
	}

	/** Splash particles are not drawn here. */
	protected ParticleOptions getParticleType() {
		return null;
	}
}
