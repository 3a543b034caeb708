// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands;

/** Registry access handed to command registration (the commands here need none). */
public final class CommandBuildContext {
}
