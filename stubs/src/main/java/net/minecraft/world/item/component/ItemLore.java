// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Extra tooltip lines of a stack. */
public record ItemLore(List<Component> lines) {
}
