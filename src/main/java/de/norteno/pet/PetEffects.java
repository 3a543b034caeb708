/*
 * Turns a species and level into the player-facing effect lines. describe picks, per species,
 * which numbered lines to emit and formats each argument from Perks or AllayCollect values;
 * oneLine joins the same lines into one text. Every line is a translatable key of the form
 * effect.mcpets.<id>.<n>, so the line numbers used here must match the language files. The small
 * helpers round and format numbers so whole values print without a decimal point.
 */
package de.norteno.pet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds the player-facing effect lines for each pet from {@link Perks} values.
 */
public final class PetEffects {

    private PetEffects() {}

    /** Effect lines for a species at a level. */
    public static List<MutableComponent> describe(PetType type, int lvl) {
        List<MutableComponent> out = new ArrayList<>();
        Perks.tier(lvl);
        // Species without a case here get no numbered lines, only the water line below if their
        // mode is WATER.
        switch (type) {
            case WOLF:
                add(out, type, 1, pct(Perks.wolfPercent(lvl))); break;
            case CAT:
                add(out, type, 1, pct(Perks.halfPercent(lvl)), pct(Perks.stalkBonus(lvl)));
                add(out, type, 2); break;
            case CHICKEN:
                add(out, type, 1);
                add(out, type, 2, time(Perks.decayingInterval(lvl))); break;
            case PARROT:
                add(out, type, 1, time(Perks.parrotInterval(lvl)));
                add(out, type, 2); break;
            case RABBIT:
                // The jump value is shown scaled by 100/0.42, so a jump of 0.63 prints as 150.
                add(out, type, 1, num(Math.round(Perks.rabbitJump(lvl) / 0.42 * 100)));
                add(out, type, 2, pct(Perks.rabbitSpeed(lvl))); break;
            case PANDA:
                add(out, type, 1, dec1(Perks.growChance(lvl) * 100));
                add(out, type, 2, pct(Perks.pandaStunChance(lvl))); break;
            case TURTLE:
                add(out, type, 1, pct(Perks.commonPercent(lvl)), pct(Perks.turtleMeleeReduction(lvl)));
                break;
            case AXOLOTL:
                add(out, type, 1);
                add(out, type, 2, time(Perks.playDeadInterval(lvl)));
                break;
            case DOLPHIN:
                add(out, type, 1, time(Perks.treasureInterval(lvl)),
                        num(16 + 48 * Math.min(100, lvl) / 100));
                add(out, type, 2, pct(Perks.dolphinBoat(lvl)));
                break;
            case PUFFERFISH:
                // The first value rises from 2.0 at level 0 to 8.0 at the perk cap. At capped 50
                // it is 5.0, shown as "5". Poison ticks are divided by 20 to give seconds.
                int capped = Math.min(Perks.MAX_PERK, lvl);
                add(out, type, 1, dec1(2.0 + 6 * capped / 100.0),
                        dec1(Perks.puffPoisonTicks(lvl) / 20.0),
                        Component.literal(lvl >= 80 ? " II" : ""));
                add(out, type, 2, time(Perks.puffInterval(lvl))); break;
            case ELDER_GUARDIAN:
                add(out, type, 1, num(Math.round(Perks.guardianMiningSpeed(0.2, lvl) * 100)),
                        num(Math.round(Perks.guardianMiningSpeed(1.0, lvl) * 100)));
                add(out, type, 2, pct(Perks.guardianWaterBonus(lvl)));
                add(out, type, 3); break;
            case GHAST:
                add(out, type, 1, pct(Perks.halfPercent(lvl)));
                add(out, type, 2, pct(Perks.halfPercent(lvl)));
                add(out, type, 3, pct(Perks.projectileBonus(lvl)));
                break;
            case WARDEN:
                // Adds one per ten levels, capped at 12: level 45 gives 14, and the value never
                // exceeds 22.
                add(out, type, 1, num(10 + Math.min(12, lvl / 10)));
                add(out, type, 2);
                add(out, type, 3, time(Perks.sonicInterval(lvl)), dec1(Perks.sonicDamage(lvl)));
                add(out, type, 4, pct(Perks.deepArmor(lvl))); break;
            case ZOMBIE:
                add(out, type, 1, pct(Perks.commonPercent(lvl)));
                break;
            case ENDERMITE:
                add(out, type, 1);
                add(out, type, 2, dec(Perks.endermitePearlCooldown(lvl) / 20.0));
                break;
            case ALLAY:
                add(out, type, 1, dec1(AllayCollect.radius(lvl)),
                        num(Math.round(AllayCollect.speedBonus(lvl) * 100)));
                add(out, type, 2, dec1(AllayCollect.radius(lvl)));
                add(out, type, 3);
                break;
            case POLAR_BEAR:
                // The first argument is always half the second.
                add(out, type, 1, pct(Perks.polarBearSpeed(lvl) * 0.5), pct(Perks.polarBearSpeed(lvl)));
                add(out, type, 2);
                break;
            case BLAZE:
                add(out, type, 1, pct(Perks.blazeFireReduction(lvl)),
                        time(Perks.lavaRescueInterval(lvl)));
                add(out, type, 2, dec1(Perks.blazeBurnTicks(lvl) / 20.0), num(Math.round(2.0)));
                add(out, type, 3, pct(Perks.smeltChance(lvl)));
                break;
            case WITHER_SKELETON:
                add(out, type, 1);
                add(out, type, 2);
                add(out, type, 3, pct(Perks.lifeSteal(lvl)));
                add(out, type, 4, pct(Perks.witherMelee(lvl)));
                break;
            case SILVERFISH:
                add(out, type, 1, dec(Perks.silverfishEfficiency(lvl)));
                break;
            case ENDERMAN:
                // At level 25 this gives 0.5, printed by dec as "0.5".
                add(out, type, 1, dec(0.02 * lvl));
                add(out, type, 2);
                add(out, type, 3, pct(Perks.dodgeChance(lvl)));
                add(out, type, 4, time(Perks.rescueInterval(lvl)));
                break;
            case PIGLIN_BRUTE:
                add(out, type, 1);
                add(out, type, 2, pct(Perks.bruteNetherBonus(lvl)));
                add(out, type, 3, pct(Perks.barterChance(lvl)));
                add(out, type, 4, pct(Perks.axeBonus(lvl)));
                break;
            case BEE:
                add(out, type, 1, dec1(Perks.growChance(lvl) * 100));
                break;
            case MOOSHROOM:
                // The gift key picks one of three tiers: levels below 50 use tier 0, 50 to 79 use
                // 50, and 80 and up use 80.
                add(out, type, 1, Component.translatable("effect.mcpets.mooshroom.gift."
                        + (lvl >= 80 ? 80 : lvl >= 50 ? 50 : 0)));
                add(out, type, 2, pct(Perks.halfPercent(lvl)));
                break;
            case VILLAGER:
                add(out, type, 1);
                add(out, type, 2, pct(Perks.villagerDiscount(lvl)));
                add(out, type, 3, num(Math.round(Perks.illagerSenseRadius(lvl))));
                break;
            case SLIME:
                add(out, type, 1, pct(Perks.slimeFallReduction(lvl)));
                break;
        }
        // Water-mode species get this line after their own lines.
        if (type.mode == PetType.Mode.WATER) out.add(Component.translatable("effect.mcpets.water_ashore"));
        return out;
    }

    /** One-liner form for tight card columns. */
    public static MutableComponent oneLine(PetType type, int lvl) {
        MutableComponent c = Component.empty();
        List<MutableComponent> lines = describe(type, lvl);
        for (int i = 0; i < lines.size(); i++) {
            // The separator goes before every line except the first, so an empty list yields an
            // empty component.
            if (i > 0) c.append(" · ");
            c.append(lines.get(i));
        }
        return c;
    }

    private static void add(List<MutableComponent> out, PetType type, int n, Object... args) {
        // The arguments are substituted into the translation in order, as strings or nested
        // components.
        out.add(Component.translatable("effect.mcpets." + type.id + "." + n, args));
    }

    /**
     * A fraction of 0.125 becomes 12.5 and prints as "12.5".
     */
    private static String pct(double fraction) { return dec1(fraction * 100); }
    private static String num(long value) { return Long.toString(value); }
    private static String dec1(double value) {
        // Rounds to one decimal place: 12.34 becomes 12.3. Whole results print without ".0", so
        // 5.0 shows as "5".
        double r = Math.round(value * 10) / 10.0;
        return r == Math.rint(r) ? Long.toString((long) r) : String.format(Locale.ROOT, "%.1f", r);
    }
    private static String dec(double value) {
        // Rounds to two decimal places and strips trailing zeros, so 1.50 prints as "1.5". Whole
        // values take the first branch, so the zero-stripping never reaches a bare integer.
        double r = Math.round(value * 100) / 100.0;
        return r == Math.rint(r) ? Long.toString((long) r)
                : String.format(Locale.ROOT, "%.2f", r).replaceAll("0+$", "");
    }
    private static MutableComponent time(int ticks) {
        // Ticks are converted at 20 per second and rounded. 1190 ticks rounds to 60 seconds and so
        // uses the minutes form.
        int secs = Math.round(ticks / 20f);
        if (secs < 60) return Component.translatable("effect.mcpets.seconds", secs);
        return Component.translatable("effect.mcpets.minutes", PetManager.clock(secs));
    }
}
