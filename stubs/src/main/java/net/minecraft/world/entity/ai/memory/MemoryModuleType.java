// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.LivingEntity;

/** The kind of a brain memory, with the type of value it holds. */
public class MemoryModuleType<U> {
	/**
	 * These are unregistered and have no codecs here, unlike Minecraft's registry entries.
	 */
	public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
	public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
	public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
	public static final MemoryModuleType<Boolean> UNIVERSAL_ANGER = new MemoryModuleType<>("universal_anger");
	public static final MemoryModuleType<UUID> LIKED_PLAYER = new MemoryModuleType<>("liked_player");
	public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>("home");
	public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site");
	public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>("potential_job_site");
	public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>("meeting_point");
	public static final MemoryModuleType<LivingEntity> ROAR_TARGET = new MemoryModuleType<>("roar_target");
	public static final MemoryModuleType<Unit> DIG_COOLDOWN = new MemoryModuleType<>("dig_cooldown");
	public static final MemoryModuleType<Unit> SONIC_BOOM_COOLDOWN = new MemoryModuleType<>("sonic_boom_cooldown");

	private final String name;

	private MemoryModuleType(String name) {
		this.name = name;
	}

	/**
	 * This gives the bare name, such as attack_target; Minecraft prints the namespaced registry
	 * key.
	 */
	@Override
	public String toString() {
		return name;
	}
}
