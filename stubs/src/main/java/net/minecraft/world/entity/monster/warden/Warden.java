// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster.warden;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
	/** Anger level per entity; the angriest living one is the one it is angry at. */
	private final Map<Entity, Integer> anger = new LinkedHashMap<>();

	public Warden(EntityType<? extends Warden> type, Level level) {
		super(type, level);
	}

	public Optional<LivingEntity> getEntityAngryAt() {
		LivingEntity best = null;
		int max = 0;
		for (Map.Entry<Entity, Integer> e : anger.entrySet()) {
			if (e.getKey() instanceof LivingEntity le && e.getValue() > max) {
				best = le;
				max = e.getValue();
			}
		}
		return Optional.ofNullable(best);
	}

	public void clearAnger(Entity entity) {
		anger.remove(entity);
	}

	public void increaseAngerAt(Entity entity, int amount, boolean playSound) {
		anger.merge(entity, amount, Integer::sum);
	}
}
