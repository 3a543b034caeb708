// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/**
 * Minecraft registers each particle type in its particle type registry; these constants are plain
 * named records and are registered nowhere.
 */
public final class ParticleTypes {
	private ParticleTypes() {}

	public static final SimpleParticleType ASH = new SimpleParticleType("ash");
	public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType("crimson_spore");
	public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
	public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
	public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
	public static final SimpleParticleType HEART = new SimpleParticleType("heart");
	public static final SimpleParticleType POOF = new SimpleParticleType("poof");
	public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
	public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal");
	public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
	public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake");
	public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType("sonic_boom");
	public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
	public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");
	public static final SimpleParticleType WITCH = new SimpleParticleType("witch");
}
