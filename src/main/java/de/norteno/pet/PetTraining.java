package de.norteno.pet;

import de.norteno.net.Network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

/**
 * Pet-Training: die Talente <em>Vitalität</em>, <em>Kraft</em> und <em>Gabe</em>
 * trainieren sich durch das Spielgeschehen:
 *
 * <ul>
 *   <li><b>Vitalität</b> aus Schaden, den das Pet erleidet,</li>
 *   <li><b>Kraft</b> durch Kills (des Spielers UND des Pets),</li>
 *   <li><b>Gabe</b> über Zeit (jede Sekunde, solange das Pet aktiv ist) UND aus
 *       Geschenken</li>
 * </ul>
 * <p>Der Spieler wählt den <em>Fokus</em>. Je Talent gibt es <b>zwei</b> Werte:
 * den prozentualen <em>Wert</em> (0–15, Crystal-Anhebung und Wurf beim
 * Freischalten) und die <em>Punkte</em> (0–10, aus dem Training). Die Summe der
 * Trainingspunkte ist je Pet gedeckelt ({@link #MAX_TOTAL}); die <em>Gabe</em>
 * hebt außerdem das <b>Level</b> des Pets: Perk-Level = Pet-Level × (1 + Gabe%/100),
 * gedeckelt auf 125.</p>
 *
 * <p>Freischaltung: pro Talent 0–15 gewürfelt aus zwei W16. Crystals heben ein
 * Einzeltalent auf einen Wurf an, der mit jedem Fehlwurf besser wird.</p>
 */
public final class PetTraining {

    /** Talent-Indizes. */
    public static final int VIT = 0, KRAFT = 1, GABE = 2;
    /** Schlüssel für Übersetzungen und Zähler. */
    public static final String[] KEYS = { "vitality", "strength", "gift" };
    /** Obergrenze des Einzeltalent-Wertes in Prozent (Crystals heben auf). */
    public static final int MAX_TALENT = 15;
    /** Max. Trainingspunkte pro Talent. */
    public static final int MAX_PER_TALENT = 10;
    /** Max. Summe der Trainingspunkte über alle drei Talente je Pet. */
    public static final int MAX_TOTAL = 20;

    private static final Map<UUID, float[]> PARTIAL = new HashMap<>();
    /**
     * Holds players whose training changed since the last everySecond call; an entry is removed
     * when the state is sent.
     */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * At 20 ticks per second this is one gift unit per five active minutes; everySecond adds 1/300
     * unit.
     */
    private static final int GIFT_TIME_TICKS = 6000; // Ticks je Gabe-Einheit aus Zeit
    /** Prozent je Trainingspunkt. */
    public static final int TRAINING_WEIGHT = 2;

    private PetTraining() {}

    /** Kreaturklasse; bestimmt Trainingsmöglichkeiten und Punktbedarf. */
    public enum Kind { TANK, FIGHTER, HELPER, AGILE }

    /**
     * The switch has no default, so a new PetType fails to compile until it is given a kind.
     */
    public static Kind kind(PetType type) {
        return switch (type) {
            case WARDEN, TURTLE, ELDER_GUARDIAN, POLAR_BEAR, PANDA -> Kind.TANK;
            case WOLF, WITHER_SKELETON, PIGLIN_BRUTE, ENDERMAN, ZOMBIE, BLAZE, GHAST, AXOLOTL -> Kind.FIGHTER;
            case ALLAY, PARROT, BEE, MOOSHROOM, VILLAGER, SILVERFISH, CAT, SLIME -> Kind.HELPER;
            case CHICKEN, RABBIT, ENDERMITE, DOLPHIN, PUFFERFISH -> Kind.AGILE;
        };
    }

    /** Trainierbare Talente; der erste Eintrag ist der Standard-Fokus. */
    public static int[] trainable(PetType type) {
        // The first entry becomes the default focus in ensureRolled. TANK never trains Gabe,
        // FIGHTER never trains vitality, and HELPER and AGILE never train strength.
        return switch (kind(type)) {
            case TANK -> new int[] { VIT, KRAFT };
            case FIGHTER -> new int[] { KRAFT, GABE };
            case HELPER, AGILE -> new int[] { GABE, VIT };
        };
    }

    public static boolean canTrain(PetType t, int talent) {
        for (int k : trainable(t)) if (k == talent) return true;
        return false;
    }

    /** Freischaltung: fehlende Werte würfeln und den Standard-Fokus setzen. */
    static void ensureRolled(PetType type, PetData.Progress pr) {
        RandomSource r = RandomSource.create();
        // Only negative entries count as missing, so rolled values are kept. A focus of -1 (off)
        // is left alone, since only -2 is replaced.
        for (int k = 0; k < 3; k++)
            if (pr.talents[k] < 0) pr.talents[k] = roll(r);
        // -2: Fokus noch nicht vergeben
        if (pr.focus == -2)
            pr.focus = trainable(type)[0];
    }

    /** 2× W16 → 0..15, zur Mitte gehäuft. */
    static int roll(RandomSource r) {
        // Two 0..15 rolls plus 1 give 1..31, halved by integer division to 0..15. 0+0 gives 0,
        // 15+15 gives 15 and 7+8 gives 8; middle values are most likely.
        return (r.nextInt(16) + r.nextInt(16) + 1) / 2;
    }

    /** Talent gesamt in Prozent: gewürfelter Basiswert plus +2 % je Training. */
    public static int percent(PetData.Progress pr, int talent) {
        if (pr == null) return 0;
        // Unrolled talents are negative and count as 0. A roll of 7 with 3 training points gives
        // 13 %; the maximum is 15 + 2 × 10 = 35 %.
        return Math.max(0, pr.talents[talent]) + TRAINING_WEIGHT * pr.training[talent];
    }

    /** Summe der Trainingspunkte über alle drei Talente (≤ {@link #MAX_TOTAL}). */
    public static int totalTraining(PetData.Progress pr) {
        // There is no null check; canGain only calls this after its own null test.
        return pr.training[VIT] + pr.training[KRAFT] + pr.training[GABE];
    }

    /** Perk-Level: Pet-Level × (1 + Gabe%/100), gedeckelt auf 125; die Perks nutzen es statt des Rohlevels. */
    public static int perkLevel(PetData.Progress pr) {
        if (pr == null) return 0;
        int gabe = percent(pr, GABE);
        // Math.round returns a long, hence the long cap before the cast. Level 50 with Gabe 20 %
        // gives 60; level 110 with 35 % gives 148.5, rounded to 149, capped to 125.
        return (int) Math.min(Perks.MAX_PERK, Math.round(pr.lvl * (1.0 + gabe / 100.0)));
    }

    /** Einheitenbedarf für den nächsten Punkt in {@code talent}; wächst um 10 % je vorhandenem Punkt. */
    public static int need(PetType type, int talent, int points) {
        Kind k = kind(type);
        double base = 20;
        // ALLAY is a HELPER, so it is excluded here and gets its own base on the next line; the
        // two conditions never both apply.
        if (talent == GABE && (k == Kind.HELPER || k == Kind.AGILE) && type != PetType.ALLAY) base = 12;
        if (talent == GABE && type == PetType.ALLAY) base = 30;
        // Each existing point raises the cost by 10 %, rounded. Base 20 costs 20 at 0 points, 32
        // at 5 and 47 at 9; base 12 costs 12 at 0 and 28 at 9.
        return (int) Math.round(base * Math.pow(1.1, points));
    }

    /** Kann in den Fokus überhaupt ein Punkt fließen? */
    public static boolean canGain(PetType type, PetData.Progress pr) {
        return pr != null && pr.focus >= 0 && canTrain(type, pr.focus)
                && pr.training[pr.focus] < MAX_PER_TALENT && totalTraining(pr) < MAX_TOTAL
                && !(pr.focus == GABE && giftCapped(pr));
    }

    /**
     * Gabe-Training braucht einen Abnehmer: ist Perk-Level 125 erreicht, wären
     * weitere Gabe-Punkte verschwendet.
     */
    public static boolean giftCapped(PetData.Progress pr) {
        // This is the same product as perkLevel before the cap; level 100 at 25 % reaches 125 and
        // stops Gabe training.
        return pr != null && Math.round(pr.lvl * (1.0 + percent(pr, GABE) / 100.0)) >= Perks.MAX_PERK;
    }

    /** Fokus setzen ({@code -1} = aus). Wechsel setzt angefangene Punkte zurück. */
    public static void setFocus(ServerPlayer p, PetType type, int talent) {
        PetData.Progress pr = PetManager.data(p).progress(type);
        if (pr == null) return;
        // -1 switches training off; a talent outside this pet's two trainable ones is ignored
        // without a message.
        if (talent >= 0 && !canTrain(type, talent)) return;
        // Re-selecting the current focus keeps the collected units; any change discards them.
        // Fractions in PARTIAL are not cleared.
        if (pr.focus != talent) pr.trainUnits = 0;
        pr.focus = talent;
        PetManager.msg(p, Component.translatable("msg.mcpets.training.focus",
                PetManager.petName(p, type),
                talent < 0
                        ? Component.translatable("talent.mcpets.off")
                        : Component.translatable("talent.mcpets." + KEYS[talent]).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.YELLOW));
        Network.sendState(p);
    }

    /**
     * Trainingsfortschritt ins Talent zahlen. Zählt nur, wenn das aktive Pet
     * besessen, nicht außer Gefecht und aktiv ist und {@code talent} im Fokus
     * steht. Bruchteile sammeln sich je Spieler an; ganze Einheiten gehen an
     * {@link #addUnits}.
     *
     * @param units Wert-Einheiten — nicht Punkte
     */
    public static void progress(ServerPlayer p, int talent, float units) {
        PetData d = PetManager.data(p);
        PetType type = d.activeType();
        if (type == null || !d.owns(type) || d.downTicks(type, p.level().getGameTime()) > 0) return;
        if (!Perks.isActive(p)) return;
        PetData.Progress pr = d.progress(type);
        // Units that arrive while the talent is not in focus or cannot gain are dropped, not
        // stored.
        if (pr.focus != talent || !canGain(type, pr)) return;

        // Fractions are kept per player and per talent index, not per pet, so a leftover fraction
        // carries over to whichever pet is active next. For example, three gains of 0.4 make 1.2:
        // one unit is paid and 0.2 stays.
        float[] part = PARTIAL.computeIfAbsent(p.getUUID(), k -> new float[3]);
        part[talent] += units;
        int pts = (int) part[talent];
        if (pts <= 0) return;
        part[talent] -= pts;
        addUnits(p, type, pr, pts);
        // The client is only synced by the next everySecond call, at most once per second however
        // many points arrive.
        DIRTY.add(p.getUUID());
    }

    /** Zahlt rohe Trainingseinheiten ein und wandelt sie in volle Punkte um; gibt die Zahl gewonnener Punkte zurück. */
    public static int addUnits(ServerPlayer p, PetType type, PetData.Progress pr, int units) {
        int gained = 0;
        pr.trainUnits += units;
        // canGain must stay first in this condition. It rejects a negative focus before need() and
        // training[] are indexed with it. The need is recomputed on every pass because it rises
        // with each point, so one call can grant several points. For example, 45 units at 0 points
        // pays 20, then 22, and leaves 3.
        while (canGain(type, pr) && pr.trainUnits >= need(type, pr.focus, pr.training[pr.focus])) {
            pr.trainUnits -= need(type, pr.focus, pr.training[pr.focus]);
            pr.training[pr.focus]++;
            gained++;
            PetManager.msg(p, Component.translatable("msg.mcpets.training.point",
                    PetManager.petName(p, type),
                    Component.translatable("talent.mcpets." + KEYS[pr.focus]).withStyle(ChatFormatting.GOLD),
                    pr.training[pr.focus]).withStyle(ChatFormatting.GREEN));
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.5f, 1.8f);
            // The pet is only refreshed if it is still the active one.
            if (type == PetManager.data(p).activeType()) PetManager.refreshAfterTraining(p, type);
        }
        // gedeckelt: überschüssige TrainUnits verfallen
        if (!canGain(type, pr)) pr.trainUnits = 0;
        return gained;
    }

    // ---- Trainingsquellen --------------------------------------------------

    /** Spielzeit, ab der ein Spielerkill wieder zählt. */
    private static final Map<UUID, Long> NEXT_PLAYER_KILL = new HashMap<>();

    /**
     * Kill-Quelle: der Spieler ODER sein Pet hat {@code victim} erlegt. Nur
     * Gegner zählen. Trainingswert = Mob-Leben/20, begrenzt auf 0,1–25
     * Wert-Einheiten; Spielerkills halbiert und höchstens einer je 3 Sekunden,
     * Pet-Kills voll. Fließt in die Kraft.
     */
    public static void onKill(ServerPlayer owner, LivingEntity victim, boolean byPet) {
        if (!(victim instanceof Enemy)) return;
        // This is max health / 20, clamped to 0.1..25. A 20-health mob gives 1 unit (0.5 for a
        // player kill); anything from 500 health up gives 25.
        float units = Math.max(0.1f, Math.min(25f, victim.getMaxHealth() / 20f));
        if (!byPet) {
            long now = owner.level().getGameTime();
            if (now < NEXT_PLAYER_KILL.getOrDefault(owner.getUUID(), 0L)) return;
            // 60 ticks are 3 seconds. The cooldown starts even if progress then earns nothing,
            // e.g. when strength is not in focus.
            NEXT_PLAYER_KILL.put(owner.getUUID(), now + 60L);
        }
        progress(owner, KRAFT, byPet ? units : units / 2);
    }

    /** Vitalitäts-Quelle: Schaden, den das Pet erleidet. */
    public static void onPetHurt(ServerPlayer owner, float damage) {
        // Einheiten am Lebensfaktor des Pets normiert (mindestens 0,3):
        // leichte Pets verdienen mehr je Schaden, schwere weniger.
        PetType type = PetManager.data(owner).activeType();
        double factor = type == null ? 1.0 : Math.max(0.3, type.healthFactor());
        // 10 damage gives 1 unit to a Warden (factor 2.0) and 4 units to a Chicken (0.5).
        progress(owner, VIT, (float) (damage / (5.0 * factor)));
    }

    /** Gabe-Quelle: Geschenke. */
    public static void onGift(ServerPlayer p, float units) {
        progress(p, GABE, units);
    }

    /** Sekundentakt: Zeit füllt die Gabe; geänderter Stand wird an den Client gesendet. */
    public static void everySecond(ServerPlayer p) {
        if (Perks.isActive(p)) {
            // eine Wert-Einheit je GIFT_TIME_TICKS, hier für 20 Ticks
            progress(p, GABE, 20f / GIFT_TIME_TICKS);
        }
        // remove is true only if the player was marked, so the state is sent once and the mark is
        // cleared.
        if (DIRTY.remove(p.getUUID())) Network.sendState(p);
    }

    public static void forget(UUID player) {
        PARTIAL.remove(player);
        DIRTY.remove(player);
    }

    /**
     * Eignungskristall: würfelt das FOKUS-TALENT (ohne Fokus: das niedrigste)
     * neu, als besseren von zwei Würfen; nur Verbesserungen werden übernommen.
     * Jeder Fehlwurf erhöht einen Zähler, der auf den nächsten Wurf aufgeschlagen
     * wird; eine Verbesserung leert ihn wieder.
     */
    public static boolean useCrystal(ServerPlayer p, PetType type) {
        PetData.Progress pr = PetManager.data(p).progress(type);
        if (pr == null) return false;
        int talent = pr.focus;
        if (talent < 0) {
            talent = VIT;
            // The strict comparison keeps the lowest index on ties, so vitality wins a tie.
            for (int k = 1; k < 3; k++) if (pr.talents[k] < pr.talents[talent]) talent = k;
        }
        Component name = Component.translatable("talent.mcpets." + KEYS[talent]).withStyle(ChatFormatting.GOLD);
        if (pr.talents[talent] >= MAX_TALENT) {
            PetManager.msg(p, Component.translatable("msg.mcpets.crystal.max",
                    PetManager.petName(p, type), name).withStyle(ChatFormatting.YELLOW));
            // At the maximum, no roll is made and the pity counter is unchanged.
            return false;
        }
        int old = pr.talents[talent];
        PetData d = PetManager.data(p);
        // The pity counter is kept in the player's counters per pet type and talent, so it
        // survives focus changes.
        String pityKey = "crystal_pity:" + type.id + ":" + KEYS[talent];
        int pity = d.counter(pityKey);
        // This takes the better of two rolls plus pity, capped at 15; rolls 6 and 9 with pity 2
        // give 11.
        int rolled = Math.min(MAX_TALENT, Math.max(roll(p.getRandom()), roll(p.getRandom())) + pity);
        pr.talents[talent] = Math.max(old, rolled);
        if (pr.talents[talent] > old) {
            d.counters.remove(pityKey);
            PetManager.msg(p, Component.translatable("msg.mcpets.crystal.better",
                    PetManager.petName(p, type), name).withStyle(ChatFormatting.GREEN));
        } else {
            d.counters.put(pityKey, pity + 1);
            PetManager.msg(p, Component.translatable("msg.mcpets.crystal.same",
                    PetManager.petName(p, type), name, pity + 1).withStyle(ChatFormatting.GRAY));
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        if (type == PetManager.data(p).activeType()) PetManager.refreshAfterTraining(p, type);
        // The state is sent immediately here, not through DIRTY.
        Network.sendState(p);
        // True means a roll was made, whether or not it improved the talent.
        return true;
    }
}
