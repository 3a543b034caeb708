// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.chicken;

/** A chicken variant (an entry of its registry). */
public final class ChickenVariant {
}
