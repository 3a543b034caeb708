// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
	private ServerMessageEvents() {
	}

	public static final Event<ChatMessage> CHAT_MESSAGE = EventFactory.createArrayBacked(ChatMessage.class, listeners -> (message, sender, params) -> {
		for (ChatMessage l : listeners) l.onChatMessage(message, sender, params);
	});

	@FunctionalInterface
	public interface ChatMessage {
		void onChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
	}
}
