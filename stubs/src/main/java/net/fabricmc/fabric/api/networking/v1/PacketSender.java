// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the other side of one connection (handed to JOIN listeners). */
public interface PacketSender {
	void sendPacket(CustomPacketPayload payload);
}
