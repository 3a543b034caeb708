// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

/** The effects a suspicious stew gives when eaten. */
public record SuspiciousStewEffects(List<Entry> effects) {
	public record Entry(Holder<MobEffect> effect, int duration) {
	}
}
