// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

/** Where an entity writes its saved values (mixin signature only here). */
public interface ValueOutput {
}
