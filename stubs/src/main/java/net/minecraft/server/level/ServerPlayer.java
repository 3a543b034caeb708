// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * A player on the server. What it received is kept in lists (chat, overlay, payloads) for the
 * launcher to print.
 */
public class ServerPlayer extends Player {
	private final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;
	public final List<Component> chatLog = new ArrayList<>();
	public final List<Component> overlayLog = new ArrayList<>();
	public final List<CustomPacketPayload> receivedPayloads = new ArrayList<>();
	public GameType gameMode = GameType.SURVIVAL;
	public PermissionSet permissions = new PermissionSet(0);
	private ServerStatsCounter stats = new ServerStatsCounter();
	private PlayerAdvancements advancements;
	/**
	 * Nothing in this stub ever changes it, so getLastClientInput always gives Input.EMPTY; in
	 * Minecraft it follows the input the client last sent.
	 */
	private final Input lastClientInput = Input.EMPTY;

	public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID id) {
		super(level, name, id);
		this.server = server;
		this.advancements = new PlayerAdvancements(this);
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	public void sendSystemMessage(Component message) {
		chatLog.add(message);
	}

	public void sendSystemMessage(Component message, boolean overlay) {
		if (overlay) overlayLog.add(message);
		else chatLog.add(message);
	}

	public void sendOverlayMessage(Component message) {
		overlayLog.add(message);
	}

	public PermissionSet permissions() {
		return permissions;
	}

	@Override
	public boolean isCreative() {
		return gameMode == GameType.CREATIVE;
	}

	@Override
	public boolean isSpectator() {
		return gameMode == GameType.SPECTATOR;
	}

	public ServerStatsCounter getStats() {
		return stats;
	}

	@Override
	public void awardStat(Stat<?> stat, int amount) {
		stats.increment(stat, amount);
	}

	public PlayerAdvancements getAdvancements() {
		return advancements;
	}

	public Input getLastClientInput() {
		return lastClientInput;
	}

	public void setExperienceLevels(int level) {
		experienceLevel = level;
	}

	public void setExperiencePoints(int points) {
		float needed = getXpNeededForNextLevel();
		experienceProgress = Math.min(points, needed - 1) / needed;
	}

	/** Takes over what the old player keeps across respawn (everything when it did not die). */
	public void restoreFrom(ServerPlayer old, boolean alive) {
		gameMode = old.gameMode;
		permissions = old.permissions;
		stats = old.stats;
		advancements = old.advancements;
		advancements.setPlayer(this);
		// Attachments marked copyOnDeath survive a death; all of them survive otherwise.
		for (Map.Entry<AttachmentType<?>, Object> e : old.getAttachments().entrySet()) {
			if (alive || e.getKey().copyOnDeath()) getAttachments().put(e.getKey(), e.getValue());
		}
		// Inventory and experience move over only when the player did not die; Minecraft also
		// keeps them across a death when the keepInventory game rule is on, which this stub never
		// checks.
		if (alive) {
			for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i));
			experienceLevel = old.experienceLevel;
			totalExperience = old.totalExperience;
			experienceProgress = old.experienceProgress;
		}
	}
}
