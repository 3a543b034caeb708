/*
 * Reads a texture's width and height from the first 24 bytes of its PNG file, where the IHDR chunk
 * stores them as big-endian ints at offsets 16 and 20. Results are cached per identifier, and any
 * failure yields 16x16.
 */
package de.norteno.client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Texture dimensions read from the PNG header (IHDR width and height).
 */
final class TextureSizes {
    private static final Map<Identifier, int[]> CACHE = new HashMap<>();

    private TextureSizes() {
    }

    /** Returns {width, height}; unreadable texture → 16x16. */
    static int[] of(Identifier id) {
        // Failed reads are cached as well, so a missing texture keeps reporting 16x16.
        return CACHE.computeIfAbsent(id, TextureSizes::read);
    }

    private static int[] read(Identifier id) {
        // A missing resource or a file shorter than 24 bytes throws, and the catch turns that into
        // the 16x16 default.
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(id)) {
            byte[] head = stream.readNBytes(24);
            int w = (head[16] & 0xFF) << 24 | (head[17] & 0xFF) << 16 | (head[18] & 0xFF) << 8 | (head[19] & 0xFF);
            int h = (head[20] & 0xFF) << 24 | (head[21] & 0xFF) << 16 | (head[22] & 0xFF) << 8 | (head[23] & 0xFF);
            return new int[]{w, h};
        } catch (Exception e) {
            return new int[]{16, 16};
        }
    }
}
