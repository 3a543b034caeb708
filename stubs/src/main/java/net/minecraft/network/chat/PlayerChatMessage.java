// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

/** A chat line a player sent; handed to ServerMessageEvents.CHAT_MESSAGE. */
public record PlayerChatMessage(Component content) {
}
