// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
	public VillagerData withProfession(RegistryAccess access, ResourceKey<VillagerProfession> key) {
		return new VillagerData(access.lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(key), level);
	}
}
