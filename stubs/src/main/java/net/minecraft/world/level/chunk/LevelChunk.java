// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A chunk of a level; it holds no blocks of its own (the level keeps them), only what is attached to it. */
public class LevelChunk extends ChunkAccess implements AttachmentTarget {
	private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

	public LevelChunk(Level level, ChunkPos pos) {
		super(level, pos);
	}

	@Override
	public Map<AttachmentType<?>, Object> getAttachments() {
		return attachments;
	}
}
