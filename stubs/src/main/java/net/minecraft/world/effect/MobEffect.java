// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
	private final String descriptionId;
	private final boolean beneficial;

	public MobEffect(String descriptionId, boolean beneficial) {
		this.descriptionId = descriptionId;
		this.beneficial = beneficial;
	}

	public boolean isBeneficial() {
		return beneficial;
	}

	@Override
	public String toString() {
		return descriptionId;
	}
}
