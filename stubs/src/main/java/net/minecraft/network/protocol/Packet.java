// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.protocol;

/** A vanilla packet, as handed to a connection's send. */
public interface Packet {
}
