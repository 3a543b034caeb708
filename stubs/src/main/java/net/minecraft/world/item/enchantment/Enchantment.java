// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

/** An enchantment kind: an entry of the ENCHANTMENT registry, known by its key. */
public final class Enchantment {
}
