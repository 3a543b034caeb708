// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

/** A villager type (an entry of its registry). */
public final class VillagerType {
}
