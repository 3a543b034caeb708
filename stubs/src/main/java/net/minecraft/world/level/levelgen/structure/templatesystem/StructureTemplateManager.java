// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads structure templates; none are served here. */
public class StructureTemplateManager {
}
