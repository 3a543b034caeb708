// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

/** A loot table (named by ResourceKey&lt;LootTable&gt;); tables are not evaluated here. */
public class LootTable {
}
