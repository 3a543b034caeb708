// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/** Who runs a command: a player (feedback goes to their chat) or the server console (printed). */
public class CommandSourceStack {
	/**
	 * Unlike Minecraft, this stub never checks the source's permission level; it only stores and
	 * returns the given PermissionSet, and a null player means the console.
	 */
	private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

	private final MinecraftServer server;
	private final ServerPlayer player;
	private final PermissionSet permissions;

	public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
		this.server = server;
		this.player = player;
		this.permissions = permissions;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) throw NOT_PLAYER.create();
		return player;
	}

	public PermissionSet permissions() {
		return permissions;
	}

	/**
	 * The broadcastToAdmins flag is ignored in this stub; in Minecraft, passing true also relays
	 * the message to other operators.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		if (player != null) player.sendSystemMessage(message.get());
		else System.out.println("[server] " + message.get().getString());
	}

	public void sendFailure(Component message) {
		if (player != null) player.sendSystemMessage(message);
		else System.out.println("[server] " + message.getString());
	}
}
