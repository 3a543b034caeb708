package de.norteno;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Ein Dorf mit Gilde: die eingebettete Dorf-Struktur liefert Platz und Stücke. Der Stub wird nur
 * angenommen, wenn der Boden rund um den Platz bebaubar ist. Taverne-Stücke und alle Stücke, die im
 * Grundriss über dem Gildenhaus liegen, werden ausgelassen.
 */
public class GuildVillageStructure extends Structure {
    /**
     * The village field holds a complete structure definition inline rather than a reference to a
     * registered one. Its generation point and its pieces are reused below.
     */
    public static final MapCodec<GuildVillageStructure> CODEC = RecordCodecBuilder.mapCodec(
            inst -> inst.group(
                    settingsCodec(inst),
                    Structure.DIRECT_CODEC.fieldOf("village").forGetter(s -> s.village)
            ).apply(inst, GuildVillageStructure::new));

    public static final StructureType<GuildVillageStructure> TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE,
            NorteNo.id("guild_village"),
            () -> CODEC);

    private final Structure village;

    public GuildVillageStructure(StructureSettings settings, Structure village) {
        super(settings);
        this.village = village;
    }

    public static void init() {
        // registriert beim Laden der Klasse
    }

    /**
     * Gehört das Stück zum Gildenhaus, also zu einem Pool-Element aus {@code mcpets:guild_hall/}?
     */
    public static boolean isHall(StructurePiece piece) {
        // Matching goes by the text form of the pool element, so it relies on that text containing
        // the pool path. Any element from that folder counts as hall.
        return piece instanceof PoolElementStructurePiece pe && pe.getElement().toString().contains("mcpets:guild_hall/");
    }

    /**
     * Überschneidet sich das Stück im XZ-Grundriss mit dem Gildenhaus? Ein {@code null}-Grundriss
     * (keine Gilde da) sperrt nichts, und die Gildenhaus-Stücke selbst zählen nie.
     */
    public static boolean overHall(StructurePiece piece, BoundingBox hall) {
        if (hall == null || isHall(piece)) return false;
        BoundingBox b = piece.getBoundingBox();
        // Bounds are inclusive and only X and Z are compared. Sharing a single column counts as
        // overlap, and height is ignored, so pieces below the hall are dropped too.
        return b.minX() <= hall.maxX() && b.maxX() >= hall.minX()
                && b.minZ() <= hall.maxZ() && b.maxZ() >= hall.minZ();
    }

    /** Gehört das Stück zur Taverne, also zu einem Pool-Element aus {@code mcpets:tavern/}? */
    public static boolean isTavern(StructurePiece piece) {
        return piece instanceof PoolElementStructurePiece pe
                && pe.getElement().toString().contains("mcpets:tavern/");
    }

    /** Größter erlaubter Höhenunterschied des Bodens im Abtastbereich. */
    public static final int MAX_SLOPE = 5;
    /** Abtastradius in Blöcken um den Mittelpunkt. */
    static final int REACH = 15;
    /** Wie viele Abtastpunkte unter Wasser liegen dürfen (Oberfläche über dem Meeresgrund). */
    private static final int MAX_SEA_POINTS = 3;

    /**
     * Der Platz ist nur bebaubar, wo der Untergrund um höchstens {@value #MAX_SLOPE} Blöcke schwankt
     * und höchstens {@value #MAX_SEA_POINTS} Abtastpunkte unter Wasser liegen.
     */
    static boolean buildable(GenerationContext context, BlockPos pos) {
        // The loops always visit 25 points, so min and max are always replaced before the
        // comparison.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, sea = 0;
        // Stepping by 7 from -15 gives offsets -15, -8, -1, 6 and 13 on each axis, so the +15 edge
        // itself is never sampled.
        for (int dx = -REACH; dx <= REACH; dx += 7) {
            for (int dz = -REACH; dz <= REACH; dz += 7) {
                int x = pos.getX() + dx, z = pos.getZ() + dz;
                int ground = context.chunkGenerator().getFirstOccupiedHeight(x, z,
                        Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState());
                int surface = context.chunkGenerator().getFirstOccupiedHeight(x, z,
                        Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
                // A point counts as under water when the world surface lies above the ocean floor,
                // meaning something other than solid ground, such as water, covers it.
                if (surface > ground) sea++;
                min = Math.min(min, ground);
                max = Math.max(max, ground);
            }
        }
        // Example: ground heights from 64 to 69 pass and 64 to 70 fail. Four sea points out of 25
        // also fail.
        return max - min <= MAX_SLOPE && sea <= MAX_SEA_POINTS;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Stub der eingebetteten Dorf-Struktur (Platz samt allen Stücken).
        // Der Stub wird gar nicht erst angenommen, wenn sein Boden nicht ruhig genug ist.
        return this.village.findValidGenerationPoint(context)
                .filter(stub -> buildable(context, stub.position()))
                .map(stub -> new GenerationStub(stub.position(), piecesBuilder -> {
            // The embedded stub's pieces are built here, when the pieces are requested, not when
            // the point is chosen.
            List<StructurePiece> pieces = stub.getPiecesBuilder().build().pieces();
            // Only the first hall piece's footprint blocks other pieces. With no hall piece the
            // box stays null, and only tavern pieces are dropped.
            BoundingBox hall = pieces.stream()
                    .filter(GuildVillageStructure::isHall)
                    .findFirst()
                    .map(StructurePiece::getBoundingBox)
                    .orElse(null);
            for (StructurePiece piece : pieces) {
                // Taverne-Stücke und alles, was über dem Gildenhaus liegt, auslassen.
                if (isTavern(piece) || overHall(piece, hall)) continue;
                piecesBuilder.addPiece(piece);
            }
        }));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
