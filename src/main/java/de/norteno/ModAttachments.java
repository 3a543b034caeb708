package de.norteno;

import com.mojang.serialization.Codec;

import de.norteno.pet.PetData;

import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.MinecraftServer;

/**
 * Alle Attachment-Typen der Mod.
 */
public final class ModAttachments {
    /** Pet-Daten des Spielers – kopieren sich beim Tod auf den Respawn. */
    public static final AttachmentType<PetData> PET_DATA = AttachmentRegistry.<PetData>builder()
            .persistent(PetData.CODEC)
            .initializer(PetData::new)
            .copyOnDeath()
            .buildAndRegister(NorteNo.id("pet_data"));

    /** Liste der gefundenen Schätze als Long-Werte. */
    public static final AttachmentType<java.util.List<Long>> TREASURES_FOUND = AttachmentRegistry.<List<Long>>builder()
            .persistent(Codec.LONG.listOf())
            .initializer(java.util.List::of)
            // Wie PET_DATA: überlebt den Tod.
            .copyOnDeath()
            .buildAndRegister(NorteNo.id("treasures_found"));

    private ModAttachments() {}

    public static void init() {}

    /** Sekunden-Intervall der Sounds – welt-weit an der Oberwelt gespeichert. */
    public static final AttachmentType<Integer> SOUND_SECONDS = AttachmentRegistry.<Integer>builder()
            .persistent(Codec.INT)
            .initializer(() -> ModAttachments.DEFAULT_SOUND_SECONDS)
            .buildAndRegister(NorteNo.id("sound_seconds"));

    /** The interval a fresh world starts with, and the one reported without a server. */
    public static final int DEFAULT_SOUND_SECONDS = 30;

    public static int soundInterval(net.minecraft.server.MinecraftServer server) {
        if (server == null) return DEFAULT_SOUND_SECONDS;
        // The first read stores the initial value on the overworld, so later reads return it even
        // if nothing was ever set.
        return server.overworld().getAttachedOrCreate(SOUND_SECONDS);
    }

    /** Den Welt-Wert setzen; negative Werte werden auf 0 begrenzt. */
    public static void setSoundInterval(net.minecraft.server.MinecraftServer server, int seconds) {
        // Unlike soundInterval, this needs a server. 0 is the lowest value that can be stored.
        server.overworld().setAttached(SOUND_SECONDS, Math.max(0, seconds));
    }
}
