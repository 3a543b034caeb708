// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A mob's memories by type; values set with an expiry are dropped when it runs out. No behaviours run. */
public class Brain<E extends LivingEntity> {
	private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
	private final Map<MemoryModuleType<?>, Long> expiries = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
		return Optional.ofNullable((U) memories.get(type));
	}

	/** The memory as stored (empty when none). */
	public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
		return getMemory(type);
	}

	public boolean hasMemoryValue(MemoryModuleType<?> type) {
		return memories.containsKey(type);
	}

	public <U> void setMemory(MemoryModuleType<U> type, U value) {
		if (value == null) {
			eraseMemory(type);
			return;
		}
		memories.put(type, value);
		expiries.remove(type);
	}

	public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
		setMemory(type, value);
		if (value != null) expiries.put(type, ticks);
	}

	public <U> void eraseMemory(MemoryModuleType<U> type) {
		memories.remove(type);
		expiries.remove(type);
	}

	/** One tick: memories with an expiry count down and are erased at zero. */
	public void tick() {
		Iterator<Map.Entry<MemoryModuleType<?>, Long>> it = expiries.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<MemoryModuleType<?>, Long> e = it.next();
			if (e.getValue() <= 1) {
				memories.remove(e.getKey());
				it.remove();
			} else {
				e.setValue(e.getValue() - 1);
			}
		}
	}
}
