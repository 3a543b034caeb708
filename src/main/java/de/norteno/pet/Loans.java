package de.norteno.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.norteno.NorteNo;
import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Loaning (server-side): an owner may offer one pet publicly. The snapshot is persisted
 * as a world attachment and locks the owner's pet while offered or lent out.
 * Borrowers use the pet at a capped level on expeditions; the owner receives a share
 * of the expedition EXP, at most {@link #REWARDS_PER_DAY} times per rolling day, paid
 * at once when online or queued until the next join.
 */
public final class Loans {
    private Loans() {}

    /** A borrowed pet is capped at the borrower's highest own level plus this margin. */
    public static final int LEVEL_MARGIN = 10;
    /** Share of the expedition EXP that goes to the owner. */
    public static final double OWNER_SHARE = 0.25;
    /** Maximum owner rewards per loan within {@link #DAY_MS}. */
    public static final int REWARDS_PER_DAY = 3;
    /** Rolling 24 h window of the reward cap. */
    static final long DAY_MS = 86_400_000L;
    /** Prefix of loan partner keys. */
    public static final String PREFIX = "loan:";

    /** Persisted snapshot of an owner's offered pet, together with lease and reward state. */
    public record Loan(
        String owner, String ownerName, String pet, String name,
        int lvl, int next, List<Integer> talents, List<Integer> training, String skin,
        boolean offered, String borrower, long until, List<Long> rewards,
        int pendingExp, int pendingCount) {

        /**
         * Absent fields fall back to defaults. A loan stored without "offered" reads as offered.
         */
        static final Codec<Loan> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("owner").forGetter(Loan::owner),
            Codec.STRING.optionalFieldOf("owner_name", "").forGetter(Loan::ownerName),
            Codec.STRING.fieldOf("pet").forGetter(Loan::pet),
            Codec.STRING.optionalFieldOf("name", "").forGetter(Loan::name),
            Codec.INT.optionalFieldOf("lvl", 1).forGetter(Loan::lvl),
            Codec.INT.optionalFieldOf("next", 1).forGetter(Loan::next),
            Codec.INT.listOf().optionalFieldOf("talents", List.of()).forGetter(Loan::talents),
            Codec.INT.listOf().optionalFieldOf("training", List.of()).forGetter(Loan::training),
            Codec.STRING.optionalFieldOf("skin", "").forGetter(Loan::skin),
            Codec.BOOL.optionalFieldOf("offered", true).forGetter(Loan::offered),
            Codec.STRING.optionalFieldOf("borrower", "").forGetter(Loan::borrower),
            Codec.LONG.optionalFieldOf("until", 0L).forGetter(Loan::until),
            Codec.LONG.listOf().optionalFieldOf("rewards", List.of()).forGetter(Loan::rewards),
            Codec.INT.optionalFieldOf("pending_exp", 0).forGetter(Loan::pendingExp),
            Codec.INT.optionalFieldOf("pending_count", 0).forGetter(Loan::pendingCount)
        ).apply(i, Loan::new));

        public PetType type() { return PetType.byId(pet); }

        /** An accepted, unfinished loan: the pet is in its borrower's hands. */
        public boolean busy(long now) { return !borrower.isEmpty() && now < until; }

        /** Progress of the snapshot at the given level, with zero EXP. */
        PetData.Progress progress(int lvl) {
            // The snapshot always starts at zero EXP. Missing talent or training entries read as
            // 0, and entries past the third are ignored.
            PetData.Progress pr = new PetData.Progress(lvl, 0, next);
            for (int k = 0; k < 3; k++) {
                pr.talents[k] = k < talents.size() ? talents.get(k) : 0;
                pr.training[k] = k < training.size() ? training.get(k) : 0;
            }
            return pr;
        }

        Loan with(boolean offered, String borrower, long until, List<Long> rewards,
                  int pendingExp, int pendingCount) {
            return new Loan(owner, ownerName, pet, name, lvl, next, talents, training, skin,
                offered, borrower, until, rewards, pendingExp, pendingCount);
        }
    }

    /** Loans by owner UUID, one per owner. */
    public static final AttachmentType<Map<String, Loan>> LOANS = AttachmentRegistry.<Map<String, Loan>>builder()
        .persistent(Codec.unboundedMap(Codec.STRING, Loan.CODEC))
        .initializer(Map::of)
        .buildAndRegister(NorteNo.id("loans"));

    /** Loads the class so the attachment gets registered. */
    public static void init() {}

    public static Map<String, Loan> all(MinecraftServer server) {
        return server == null ? Map.of() : server.overworld().getAttachedOrCreate(LOANS);
    }

    /** The owner's loan (offer or running lease), or null. */
    public static Loan get(MinecraftServer server, String owner) {
        return all(server).get(owner);
    }

    /**
     * Retention rule of a loan write: a loan is kept while it is offered, lent out,
     * owes queued EXP or holds reward stamps from the last day.
     */
    static boolean keep(Loan loan, long now, long nowMs) {
        // Reward stamps are wall-clock milliseconds, so the last clause uses nowMs rather than
        // game time.
        return loan.offered()
            || !loan.borrower().isEmpty()
            || loan.pendingExp() > 0
            || !recent(loan.rewards(), nowMs).isEmpty();
    }

    /** Writes the loan, dropping it when the retention rule says it is settled. */
    private static void store(MinecraftServer server, String owner, Loan loan) {
        put(server, owner, keep(loan, server.overworld().getGameTime(), System.currentTimeMillis())
            ? loan : null);
    }

    /** True while the owner's pet of this type is offered or lent out. */
    public static boolean locked(ServerPlayer owner, PetType type) {
        Loan l = get(owner.level().getServer(), owner.getUUID().toString());
        // Both states lock the pet. Withdrawing the offer still leaves it locked while a lease
        // runs.
        return l != null && type != null && l.pet().equals(type.id)
                && (l.offered() || l.busy(owner.level().getGameTime()));
    }

    private static void put(MinecraftServer server, String owner, Loan loan) {
        // The stored map is immutable (Map.of / Map.copyOf), so every write copies it and replaces
        // the whole attachment. Map.copyOf rejects null values, which is why null removes the
        // entry.
        Map<String, Loan> m = new HashMap<>(all(server));
        if (loan == null) {
            m.remove(owner);
        } else {
            m.put(owner, loan);
        }
        server.overworld().setAttached(LOANS, Map.copyOf(m));
    }

    /** Snapshot of the offered pet; lease and reward state are carried over from the old loan. */
    private static Loan snapshot(ServerPlayer p, PetType type, Loan old) {
        PetData.Progress pr = PetManager.data(p).progress(type);
        // Queued EXP follows the pet, but lease and reward stamps are carried over even when the
        // offered pet changes.
        boolean same = old != null && old.pet().equals(type.id);
        return new Loan(p.getUUID().toString(), p.getName().getString(), type.id, pr.name,
            pr.lvl, pr.next, Arrays.stream(pr.talents).boxed().toList(),
            Arrays.stream(pr.training).boxed().toList(), pr.currentSkin(type),
            true, old == null ? "" : old.borrower(), old == null ? 0 : old.until(),
            old == null ? List.of() : old.rewards(),
            // Queued EXP stays with the same pet.
            same ? old.pendingExp() : 0, same ? old.pendingCount() : 0);
    }

    /** Activates (or replaces) the loan offer, {@code petId} empty withdraws it; an active pet is dismissed. */
    public static void offer(ServerPlayer p, String petId) {
        MinecraftServer server = p.level().getServer();
        String key = p.getUUID().toString();
        Loan old = get(server, key);
        PetType type = petId == null || petId.isEmpty() ? null : PetType.byId(petId);
        if (type == null) {
            // Withdrawing only hides the offer: a running lease and queued EXP stay recorded.
            if (old == null) return;
            store(server, key, old.with(false, old.borrower(), old.until(), old.rewards(),
                old.pendingExp(), old.pendingCount()));
            PetManager.msg(p, Component.translatable("msg.mcpets.loan.withdrawn").withStyle(ChatFormatting.YELLOW));
        } else {
            PetData d = PetManager.data(p);
            if (!d.owns(type)) return;
            // no switching to another pet while the current one is lent out
            if (old != null && !old.pet().equals(type.id) && old.busy(p.level().getGameTime())) {
                PetManager.msg(p, Component.translatable("msg.mcpets.loan.busy_switch",
                    Component.translatable(PetType.byId(old.pet()).nameKey()))
                    .withStyle(ChatFormatting.RED));
                return;
            }
            // a pet on an expedition cannot be offered
            if (Expeditions.onExpedition(d.progress(type))) {
                PetManager.msg(p, Component.translatable("msg.mcpets.loan.on_expedition", PetManager.petName(p, type))
                    .withStyle(ChatFormatting.RED));
                return;
            }
            // A plain put is enough because a snapshot is always offered, so keep would retain it
            // anyway.
            put(server, key, snapshot(p, type, old));
            // The active pet is dismissed only after the offer is written.
            if (type.id.equals(d.active)) {
                PetManager.dismiss(p);
            }
            PetManager.msg(p, Component.translatable("msg.mcpets.loan.offered", PetManager.petName(p, type))
                .withStyle(ChatFormatting.GREEN));
        }
        Network.sendState(p);
    }

    /** Re-syncs the offered pet's snapshot after stat changes (levels, talents, training, skin). */
    public static void refresh(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        String key = p.getUUID().toString();
        Loan old = get(server, key);
        if (old == null || !old.offered()) return;
        PetType type = old.type();
        if (type == null || !PetManager.data(p).owns(type)) {
            // the offered pet is gone: the offer folds, lease and queued EXP stay
            store(server, key, old.with(false, old.borrower(), old.until(), old.rewards(),
                old.pendingExp(), old.pendingCount()));
            return;
        }
        Loan now = snapshot(p, type, old);
        // only write on change
        if (!now.equals(old)) {
            put(server, key, now);
        }
    }

    /**
     * Pays queued EXP to an owner who was offline at reward time. The queue is cleared
     * even when the pet is no longer owned.
     */
    public static void onJoin(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        String key = p.getUUID().toString();
        Loan l = get(server, key);
        if (l == null || l.pendingExp() <= 0) return;
        PetType type = l.type();
        // The queue is cleared before granting, so queued EXP is paid at most once and is dropped
        // when the pet is no longer owned. Reward stamps stay.
        store(server, key, l.with(l.offered(), l.borrower(), l.until(), l.rewards(), 0, 0));
        if (type != null && PetManager.data(p).owns(type)) {
            grant(p, type, l.pendingExp(), l.pendingCount());
        }
    }

    private static void grant(ServerPlayer owner, PetType type, int exp, int count) {
        PetData d = PetManager.data(owner);
        PetData.Progress pr = d.progress(type);
        // addExp returns the number of level-ups. Only a positive count triggers the level-up
        // follow-up.
        int ups = pr.addExp(type, exp);
        PetManager.msg(owner, Component.translatable("msg.mcpets.loan.reward",
            PetManager.petName(owner, type), count, exp).withStyle(ChatFormatting.GREEN));
        if (ups > 0) {
            PetManager.afterExpeditionLevelUp(owner, type, pr);
        }
    }

    /** The highest level of all owned pets. */
    public static int maxOwnLevel(PetData d) {
        // A player with no pets yields 0, which caps borrowed pets at LEVEL_MARGIN.
        int max = 0;
        for (PetData.Progress pr : d.pets.values()) {
            max = Math.max(max, pr.lvl);
        }
        return max;
    }

    /** Borrow level: the pet owner's level, capped at the borrower's maximum own level plus LEVEL_MARGIN, at least 1. */
    public static int cappedLevel(int ownerLevel, int borrowerMax) {
        // Example: owner level 40, borrower max 25 gives min(40, 35) = 35. An owner level of 0
        // still yields 1.
        return Math.max(1, Math.min(ownerLevel, borrowerMax + LEVEL_MARGIN));
    }

    /** Offers of other players, alphabetical by owner name. */
    public static List<Loan> available(ServerPlayer borrower) {
        List<Loan> l = new ArrayList<>();
        String me = borrower.getUUID().toString();
        for (Loan loan : all(borrower.level().getServer()).values()) {
            // The borrower's own offer is hidden, and so are offers whose pet id no longer
            // resolves.
            if (loan.offered() && !loan.owner().equals(me) && loan.type() != null) {
                l.add(loan);
            }
        }
        l.sort(Comparator.comparing(Loan::ownerName, String.CASE_INSENSITIVE_ORDER));
        return l;
    }

    /** Progress of the loaned pet as its borrower sees it (capped level). */
    static PetData.Progress progressFor(ServerPlayer borrower, Loan loan) {
        return loan.progress(cappedLevel(loan.lvl(), maxOwnLevel(PetManager.data(borrower))));
    }

    /** Expedition partner key: {@code loan:<owner uuid>:<pet id>:<owner name>}. */
    public static String partnerId(Loan loan) {
        // Example: loan:U:P:Steve for owner UUID U and pet id P. ownerOf cuts at the first ':',
        // which holds because UUID strings contain only hex digits and hyphens.
        return PREFIX + loan.owner() + ":" + loan.pet() + ":" + loan.ownerName();
    }

    public static boolean isLoan(String partner) {
        return partner != null && partner.startsWith(PREFIX);
    }

    /** Owner UUID string out of a loan key. */
    public static String ownerOf(String partner) {
        String rest = partner.substring(PREFIX.length());
        int c = rest.indexOf(':');
        // A key with no further ':' is read entirely as the owner.
        return c < 0 ? rest : rest.substring(0, c);
    }

    /** Pet type out of a loan key (null when invalid). */
    public static PetType typeOf(String partner) {
        // parts[0] is the owner UUID, parts[1] the pet id.
        String[] parts = partner.substring(PREFIX.length()).split(":");
        return parts.length > 1 ? PetType.byId(parts[1]) : null;
    }

    /** Display name of a loaned pet, built from the pet type and owner name in the key. */
    public static MutableComponent displayName(String partner) {
        String[] parts = partner.substring(PREFIX.length()).split(":");
        PetType t = parts.length > 1 ? PetType.byId(parts[1]) : null;
        Component pet = t == null ? Component.literal("?") : t.displayName();
        return Component.translatable("gui.mcpets.loan.name", pet,
            parts.length > 2 ? parts[2] : "?");
    }

    /** Accepts the offer (if still standing): locks it for {@code until}, dismisses the pet on the owner side. */
    static boolean lock(ServerPlayer borrower, Loan loan, long until) {
        MinecraftServer server = borrower.level().getServer();
        Loan cur = get(server, loan.owner());
        // The stored loan is re-read because the passed one may be stale. The offer must still
        // stand for the same pet and must not already be lent out.
        if (cur == null || !cur.offered() || !cur.pet().equals(loan.pet())
                || cur.busy(borrower.level().getGameTime())) return false;
        // The offer stays flagged as offered. The lease is marked only by borrower and until.
        put(server, loan.owner(), cur.with(true, borrower.getUUID().toString(), until,
            cur.rewards(), cur.pendingExp(), cur.pendingCount()));
        // An offline owner gets neither a dismiss nor a message.
        ServerPlayer owner = server.getPlayerList().getPlayer(UUID.fromString(cur.owner()));
        PetType type = cur.type();
        if (owner != null && type != null) {
            if (type.id.equals(PetManager.data(owner).active)) {
                PetManager.dismiss(owner);
            }
            PetManager.msg(owner, Component.translatable("msg.mcpets.loan.taken",
                PetManager.petName(owner, type), borrower.getName()).withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    /** Remaining lease ticks of the owner's pet of this type (0 when not lent out). */
    public static long lentOutTicks(ServerPlayer owner, PetType type) {
        Loan l = get(owner.level().getServer(), owner.getUUID().toString());
        long now = owner.level().getGameTime();
        // Example: until 12000 at game time 10000 leaves 2000 ticks.
        return l != null && type != null && l.pet().equals(type.id) && l.busy(now)
            ? l.until() - now : 0;
    }

    /** Borrower ends or shortens their lease (never extends: {@code until} is capped at {@code now}). */
    public static void endEarly(ServerPlayer borrower, String partner, long now) {
        MinecraftServer server = borrower.level().getServer();
        Loan cur = get(server, ownerOf(partner));
        if (cur == null || !cur.borrower().equals(borrower.getUUID().toString())) return;
        // Example: until 5000 ended at now 3000 gives 3000, so busy turns false at once. The
        // borrower stays recorded until release.
        put(server, cur.owner(), cur.with(cur.offered(), cur.borrower(),
            Math.min(cur.until(), now), cur.rewards(), cur.pendingExp(), cur.pendingCount()));
    }

    /**
     * Releases the borrower's lease: clears borrower and end time, the offer itself
     * stays. A loan with nothing left to keep is dropped.
     */
    public static void release(ServerPlayer borrower, String partner) {
        MinecraftServer server = borrower.level().getServer();
        Loan cur = get(server, ownerOf(partner));
        if (cur == null || !cur.borrower().equals(borrower.getUUID().toString())) return;
        // Through store, the loan is dropped when it is no longer offered, owes no EXP and has no
        // stamps from the last day.
        store(server, cur.owner(), cur.with(cur.offered(), "", 0L, cur.rewards(),
            cur.pendingExp(), cur.pendingCount()));
    }

    /** Reward timestamps of the trailing 24 h. */
    public static List<Long> recent(List<Long> rewards, long nowMs) {
        List<Long> l = new ArrayList<>();
        for (long t : rewards) {
            // Strictly less than DAY_MS, so a stamp exactly 24 h old no longer counts. Stamps in
            // the future, after the clock moves back, still count.
            if (nowMs - t < DAY_MS) l.add(t);
        }
        return l;
    }

    /** Daily cap check: fewer than {@link #REWARDS_PER_DAY} rewards in the last 24 h. */
    public static boolean rewardAllowed(List<Long> rewards, long nowMs) {
        // Example: stamps 1 h, 5 h and 23 h old give 3, so no reward until the 23 h stamp expires
        // an hour later.
        return recent(rewards, nowMs).size() < REWARDS_PER_DAY;
    }

    /**
     * Finish hook of a loan expedition: grants the owner their share of the expedition
     * EXP, within the daily cap. Paid at once when the owner is online and still owns
     * the pet, otherwise queued for {@link #onJoin}.
     */
    static void reward(ServerPlayer borrower, String partner, double durExp, int stage) {
        MinecraftServer server = borrower.level().getServer();
        String owner = ownerOf(partner);
        Loan cur = get(server, owner);
        PetType type = typeOf(partner);
        // A key whose pet differs from the current loan's pet gets no reward.
        if (cur == null || type == null || !cur.pet().equals(type.id)) return;
        long nowMs = System.currentTimeMillis();
        List<Long> recent = recent(cur.rewards(), nowMs);
        // When the cap is reached nothing is written, not even a stamp.
        if (recent.size() >= REWARDS_PER_DAY) return;
        // recent is a new list, so adding is allowed. Writing it back also prunes stamps older
        // than a day.
        recent.add(nowMs);
        ServerPlayer online = server.getPlayerList().getPlayer(UUID.fromString(owner));
        // the gain is calculated from the owner's pet as currently leveled,
        // or from the snapshot level when offline / pet gone
        PetData.Progress base = online != null && PetManager.data(online).owns(type)
            ? PetManager.data(online).progress(type) : cur.progress(cur.lvl());
        // Example: an expBase of 80 with durExp 1.5 gives 80 × 1.5 × 0.25 = 30.
        int exp = (int) Math.round(Expeditions.expBase(type, base, stage) * durExp * OWNER_SHARE);
        if (exp <= 0) {
            // the stamp still counts toward the cap
            put(server, owner, cur.with(cur.offered(), cur.borrower(), cur.until(),
                List.copyOf(recent), cur.pendingExp(), cur.pendingCount()));
            return;
        }
        if (online != null && PetManager.data(online).owns(type)) {
            // owner online: pay now
            put(server, owner, cur.with(cur.offered(), cur.borrower(), cur.until(),
                List.copyOf(recent), cur.pendingExp(), cur.pendingCount()));
            // The stamp is written before granting, so the reward counts toward the cap even if
            // granting fails.
            grant(online, type, exp, 1);
            Network.sendState(online);
        } else {
            // owner offline or pet gone: queue for onJoin
            put(server, owner, cur.with(cur.offered(), cur.borrower(), cur.until(),
                List.copyOf(recent), cur.pendingExp() + exp, cur.pendingCount() + 1));
        }
    }
}
