// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
