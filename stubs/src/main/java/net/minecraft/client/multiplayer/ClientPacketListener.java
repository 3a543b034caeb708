// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

/** The client's side of the play connection. */
public class ClientPacketListener {
}
