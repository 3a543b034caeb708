package de.norteno.pet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Distance swum by the player, in centimetres.
 *
 * <p>The counter starts from the vanilla stats {@code minecraft:swim_one_cm}
 * plus {@code minecraft:walk_under_water_one_cm}, then grows by the
 * horizontal movement measured every second.
 *
 * <p>Riding does not count. Movement per second is capped, and bubble
 * columns, flowing water and movement against the pressed direction are
 * ignored.
 */
public final class SwimTracker {
    private SwimTracker() {
    }

    static final String COUNTER = "swim_cm";

    /** Cap on the horizontal distance counted per second, in blocks. */
    private static final double MAX_PER_SECOND = 8.0;

    /**
     * Kept only in memory. After a restart the first second of each player only records a
     * position.
     */
    private static final Map<UUID, Vec3> LAST = new HashMap<>();

    /** Called once per second for each player. */
    public static void everySecond(ServerPlayer p) {
        PetData d = PetManager.data(p);

        // Migrate the stats the player already has, so the first UI value is
        // the truth and not zero.
        if (!d.counters.containsKey(COUNTER)) {
            long cm = (long) p.getStats().getValue(Stats.CUSTOM.get(Stats.SWIM_ONE_CM))
                    + p.getStats().getValue(Stats.CUSTOM.get(Stats.WALK_UNDER_WATER_ONE_CM));
            // The stats are summed as a long and clamped, so a large total cannot wrap negative.
            d.counters.put(COUNTER, (int) Math.min(Integer.MAX_VALUE, cm));
        }

        Vec3 now = p.position();
        // Updated before every filter, so the next delta always spans one second even after
        // skipped seconds.
        Vec3 last = LAST.put(p.getUUID(), now);
        if (last == null) {
            return; // first second: no delta yet
        }
        // Riding excludes the player regardless of swimming state.
        if (!p.isSwimming() && !p.isUnderWater() || p.isPassenger()) {
            return;
        }
        if (p.level().getBlockState(p.blockPosition()).is(Blocks.BUBBLE_COLUMN)) {
            return; // we did not swim there ourselves
        }

        // Only source fluid counts, not flowing water.
        if (!p.level().getFluidState(p.blockPosition()).isSource()) {
            return;
        }

        // Only count while a movement key is pressed.
        Input in = p.getLastClientInput();
        if (!in.forward() && !in.backward() && !in.left() && !in.right()) {
            return;
        }

        // Horizontal distance since the last second, capped.
        double dx = now.x - last.x;
        double dz = now.z - last.z;
        // Capped at 8 blocks, e.g. a 10-block jump counts as 800 cm.
        double moved = Math.min(MAX_PER_SECOND, Math.sqrt(dx * dx + dz * dz));
        // Drift of 5 cm or less per second is ignored.
        if (moved <= 0.05) {
            return;
        }

        // Opposite keys cancel out. Forward plus backward gives zero strokes.
        int strokes = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
        int sidesteps = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
        double yaw = Math.toRadians(p.getYRot());
        // Facing is (-sin yaw, cos yaw), and left strafe is (cos yaw, sin yaw). At yaw 0 this is
        // +z forward and +x left.
        double ix = -Math.sin(yaw) * strokes + Math.cos(yaw) * sidesteps;
        double iz = Math.cos(yaw) * strokes + Math.sin(yaw) * sidesteps;
        double inLen = Math.sqrt(ix * ix + iz * iz);
        // When the keys cancel to a zero vector, the direction check is skipped and the movement
        // still counts.
        if (inLen > 0) {
            double align = (dx * ix + dz * iz) / (inLen * Math.sqrt(dx * dx + dz * dz));
            // `align` is the cosine between movement and input, so anything more than 60 degrees
            // off is dropped.
            if (align < 0.5) {
                return; // movement not along the pressed direction, e.g. carried by a current
            }
        }

        // e.g. 3.214 blocks adds 321 cm.
        d.addCounter(COUNTER, (int) Math.round(moved * 100));
    }

    /** Metres swum. */
    public static int meters(ServerPlayer p) {
        // Integer division floors, so 199 cm reads as 1 m.
        return PetManager.data(p).counter(COUNTER) / 100;
    }

    /** Drops the stored position, so a later join has no bogus first delta. */
    public static void forget(UUID player) {
        LAST.remove(player);
    }
}
