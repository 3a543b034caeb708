/*
 * Holds the client's copy of pet data from server packets in static fields. update replaces the
 * main snapshot from a StatePayload, while updateOrders, updateLoans and ability each refresh only
 * their own part. Durations arriving in seconds or ticks become absolute client-clock deadlines on
 * receipt, and the seconds getters count down from those deadlines without new packets. layoutKey
 * and loansKey build equality keys that change only when the GUI layout would change, because each
 * remaining time is reduced to a busy/not-busy flag. reset clears what update fills plus
 * abilityKey; orders, loans, expeditions, mode, roam and soundEvery keep their values.
 */
package de.norteno.client;

import de.norteno.net.Network;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Read-only snapshot of server data, received via packets. Client only. */
final class ClientPetState {
    static String active = "";
    /** pet display name: server name (if set) or the type's display name. */
    static MutableComponent name(PetType t) {
        var e = pets.get(t.id);
        // Falls back to the type's display name both when no entry exists and when the server sent
        // an empty name.
        return e != null && !e.name().isEmpty() ? Component.literal(e.name()) : t.displayName();
    }
    static Map<String, Network.Entry> pets = new HashMap<>();
    static boolean admin;
    static int soundEvery;
    /**
     * Filled by update as receive time plus the seconds sent, and read by downSeconds.
     */
    static Map<String, Long> downUntilMs = new HashMap<>(); // id -> client until-time
    static int mode = 1;
    static boolean roam = true;
    static int markedTarget = -1; // entity ID of the marked mob
    static Map<String, List<Network.ReqState>> locked = new HashMap<>();
    static String abilityKey = "";
    static long abilityReadyMs = 0;
    static Map<String, Network.Seal> seals = new HashMap<>();
    static Network.ExpInfo expeditions = Network.ExpInfo.EMPTY;
    static List<Network.OrderEntry> orders = List.of();
    static long ordersRefreshMs;
    static boolean ordersRerolled;

    static void updateOrders(Network.OrdersPayload p) {
        orders = List.copyOf(p.orders());
        // Multiplying by 1000L keeps the conversion in long arithmetic, so large second counts
        // cannot overflow int.
        ordersRefreshMs = System.currentTimeMillis() + p.secondsLeft() * 1000L;
        ordersRerolled = p.rerolled();
    }

    static int ordersSecondsLeft() {
        // Adding 999 before dividing rounds up, so 1500 ms left shows as 2 s. A past deadline
        // gives 0 or less, which the max clamps to 0.
        return (int) Math.max(0, (ordersRefreshMs - System.currentTimeMillis() + 999) / 1000);
    }
    // --- pet loans (client) ---------------------------------------------------
    static String loanOffered = "";
    static long loanBusyUntilMs = 0;
    static java.util.List<Network.LoanEntry> loans = java.util.List.of();

    /** Key of the loan data that affects the GUI layout (busy times only as a flag). */
    static Object loansKey(Network.LoansPayload p) {
        List<Object> l = new ArrayList<>();
        for (Network.LoanEntry e : p.loans()) {
            // Only busySeconds > 0 goes into the key, so a ticking busy countdown does not change
            // it and does not force a rebuild.
            l.add(List.of(e.owner(), e.pet(), e.name(), e.lvl(), e.chances(), e.busySeconds() > 0));
        }
        return List.of(p.offered(), p.offeredBusySeconds() > 0, l);
    }

    static void updateLoans(Network.LoansPayload p) {
        loanOffered = p.offered();
        // A busy value of 0 puts the deadline at the receive time, so the offered pet counts as
        // not busy right away.
        loanBusyUntilMs = System.currentTimeMillis() + p.offeredBusySeconds() * 1000L;
        loans = java.util.List.copyOf(p.loans());
    }

    static Network.LoanEntry loan(String owner) {
        // Linear scan that returns the first entry whose owner matches, or null when none does.
        for (Network.LoanEntry e : loans) {
            if (e.owner().equals(owner)) return e;
        }
        return null;
    }

    static void ability(Network.AbilityPayload p) {
        abilityKey = p.key();
        // remaining is in ticks (50 ms each). total is divided by 20 into whole seconds, so 600
        // ticks becomes 30 s; negative totals clamp to 0.
        abilityReadyMs = System.currentTimeMillis() + p.remaining() * 50L;
        abilityTotalSeconds = Math.max(0, p.total() / 20);
    }

    static int abilitySeconds() {
        return (int) Math.max(0, (abilityReadyMs - System.currentTimeMillis() + 999) / 1000);
    }

    static int abilityTotalSeconds = 0;
    static long receivedMs = 0;

    private ClientPetState() {
    }

    /**
     * Key of exactly the part that affects the GUI layout. Remaining times
     * do not belong here, otherwise the GUI rebuilds itself every second.
     */
    static Object layoutKey(Network.StatePayload p) {
        // List.of rejects null elements, so every payload value put into this key must be non-null
        // or this method throws.
        List<Object> pets = new java.util.ArrayList<>();
        for (Network.Entry e : p.pets()) {
            Network.Train t = e.train();
            Network.Exped x = e.exped();
            pets.add(List.of(e.id(), e.lvl(), e.exp(), e.next(),
                    e.name(), e.skins(),
                    List.of(t.vitality(), t.strength(), t.points(), t.need(), t.focus(), t.perkLevel()),
                    List.of(x.target(), x.duration(), x.remaining() > 0,
                            x.total(), x.partner(), x.mode(), x.lead())));
        }

        // only which pets rest, not how long, belongs to the layoutKey.
        Map<String, Boolean> down = new TreeMap<>();
        // Maps each down id to whether it still has time left. Entries with 0 seconds stay in the
        // map as false, so the key still changes when a pet's rest runs out.
        p.down().forEach((id, secs) -> down.put(id, secs > 0));
        Network.ExpInfo in = p.expeditions();
        List<Object> chances = new java.util.ArrayList<>();
        for (Network.PetChance c : in.chances()) {
            chances.add(List.of(c.pet(), c.chances(), c.restSeconds() > 0));
        }
        return List.of(p.active(), pets, p.admin(), p.soundEvery(), down,
                p.mode(), p.roam(), p.locked(), p.seals(), p.guild(),
                List.of(in.targets(), in.minutes(), in.campLevel(),
                        in.slots(), in.campBonus(), in.nextSlots(),
                        in.nextBonus(), in.nextCampCost(), chances,
                        in.haste(), in.hasteHome(), in.secure(), in.maxCut(), in.lore()));
    }

    static void update(Network.StatePayload p) {
        active = p.active();
        // containsKey is true even for 0 seconds, so an active pet listed in down at all makes
        // clientActive empty.
        PetBuffs.clientActive = p.down().containsKey(p.active()) ? "" : p.active();
        // Each map is built fresh and then assigned, so a reader holding the previous map keeps a
        // complete, unchanged snapshot.
        Map<String, Network.Entry> m = new HashMap<>();
        for (Network.Entry e : p.pets()) {
            m.put(e.id(), e);
        }
        pets = m;
        admin = p.admin();
        soundEvery = p.soundEvery();
        long nowMs = System.currentTimeMillis();
        Map<String, Long> d = new HashMap<>();
        p.down().forEach((id, secs) -> d.put(id, nowMs + secs * 1000L));
        downUntilMs = d;
        mode = p.mode();
        roam = p.roam();
        Map<String, List<Network.ReqState>> l = new HashMap<>();
        Map<String, Integer> nr = new HashMap<>();
        for (Network.Locked e : p.locked()) {
            l.put(e.id(), e.reqs());
            // needRank gets an entry only when the value is 0 or more. Ids with a negative value
            // are left out, so a lookup on them returns null.
            if (e.needRank() >= 0) nr.put(e.id(), e.needRank());
        }
        locked = l;
        needRank = nr;
        guild = p.guild();
        Map<String, Network.Seal> s = new HashMap<>();
        for (Network.Seal e : p.seals()) {
            s.put(e.id(), e);
        }
        seals = s;
        expeditions = p.expeditions();
        // base time for the client-side expedition countdown
        receivedMs = System.currentTimeMillis();
    }

    static boolean onExpedition(String id) {
        Network.Entry e = pets.get(id);
        // A pet counts as on an expedition when it is known and its expedition target is
        // non-empty.
        return e != null && !e.exped().target().isEmpty();
    }

    /** Remaining expedition time in whole seconds (client-side interpolation). */
    static int expeditionSeconds(String id) {
        Network.Entry e = pets.get(id);
        if (e == null || e.exped().target().isEmpty()) {
            return 0;
        }
        // Subtracts the whole seconds elapsed since the last update. With remaining 90 and 2500 ms
        // elapsed this gives 90 - 2 = 88. Unlike the other getters it truncates instead of
        // rounding up, and it clamps at 0.
        return (int) Math.max(0, e.exped().remaining() - (System.currentTimeMillis() - receivedMs) / 1000);
    }

    static Network.ExpTarget target(String id) {
        // Returns the first target with a matching id, or null; this depends on expeditions, which
        // reset does not clear.
        for (Network.ExpTarget t : expeditions.targets()) {
            if (t.id().equals(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Swaps in new empty maps instead of clearing the old ones, matching how update replaces its
     * maps.
     */
    static void reset() {
        active = "";
        abilityKey = "";
        PetBuffs.clientActive = "";
        pets = new HashMap<>();
        admin = false;
        downUntilMs = new HashMap<>();
        locked = new HashMap<>();
        needRank = new HashMap<>();
        guild = Network.GuildInfo.OFF;
        seals = new HashMap<>();
    }

    /** Guild info from the server (via StatePayload). */
    static Network.GuildInfo guild = Network.GuildInfo.OFF;
    static Map<String, Integer> needRank = new HashMap<>();

    /** Pet is in storage. */
    static boolean inStorage(String id) {
        // True only when guilds are enabled, the pet is known, the pet is not in the retinue and
        // it has no home entry.
        return guild.enabled() && pets.containsKey(id)
                && !guild.retinue().contains(id) && home(id) == null;
    }

    static Network.Home home(String id) {
        // Returns the first home whose pet matches, or null.
        for (Network.Home h : guild.homes()) if (h.pet().equals(id)) return h;
        return null;
    }

    /** Companion is out of the retinue: in storage OR at a home (client view). */
    static boolean awayFromRetinue(String id) {
        // The home branch also checks guild.enabled(), and it ignores retinue membership, so a pet
        // with a home counts as away even if it is listed in the retinue.
        return inStorage(id) || (guild.enabled() && home(id) != null);
    }

    /** Remaining down time in seconds (client-side interpolation). */
    static int downSeconds(String id) {
        Long until = downUntilMs.get(id);
        // Same round-up as the other getters: 1200 ms left shows 2 s, and an unknown id shows 0.
        return until == null ? 0
                : (int) Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
    }
}
