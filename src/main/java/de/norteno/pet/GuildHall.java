/*
 * Runs the server side of the single world guild: joining, rank promotion, the mark shop and the
 * guild master dialog. The shared guild record lives as a persistent attachment on the overworld,
 * while each player's guild id, rank and exam counters live in their PetData. Promotion is gated
 * by cannotPromote, and both join and promote call startNextExam after the rank is set, so each
 * exam must be passed again for the following rank. Dialog actions only run while the player is
 * still near the master whose entity id openMaster stored for them, and each action ends by
 * resending the dialog state.
 */
package de.norteno.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.norteno.ExpeditionLeader;
import de.norteno.GuildBannerBlock;
import de.norteno.GuildNpc;
import de.norteno.ModBlocks;
import de.norteno.ModItems;
import de.norteno.NorteNo;
import de.norteno.net.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Serverseitige Gildenlogik: Beitritt, Rangaufstieg mit Ausbildungs-
    Voraussetzungen, das Prüfungs-Zählwerk und der Gildenladen. */
public final class GuildHall {
    /** Kennung der einen Gilde der Welt. */
    public static final String MAIN = "main";

    /** Marken für eine weitere Stube. Die erste gibt es beim Beitritt geschenkt. */
    public static final int SANCTUARY_PRICE = 8;
    public static final int BANNER_PRICE = 2;
    /** Strukturen, zu denen die Gildenkarte führt. */
    public static final TagKey<Structure> GUILD_VILLAGES =
            TagKey.create(Registries.STRUCTURE, NorteNo.id("guild_village"));

    /**
     * Upper bound for cleanName; it is also passed as the argument of the bad-name message.
     */
    public static final int MAX_NAME = 32;

    /** Zählwerk-Präfixe. Jede Prüfung hat ihren eigenen Zähler; der Rangwechsel
        merkt sich den AKTUELLEN Stand als Sockel, damit die Prüfung nach dem
        Wechsel neu abgelegt werden muss. */
    static final String EXAM = "guild_exam:";
    /**
     * Prefix of the baseline snapshot for each exam. Example: if guild_exam:rescue reads 5 at a
     * rank change, guild_exam_base:rescue becomes 5 and examDone needs the counter to reach 6.
     */
    static final String EXAM_BASE = "guild_exam_base:";
    /**
     * Exam names are suffixes appended to EXAM and EXAM_BASE to form counter keys.
     */
    public static final String EXAM_RESCUE = "rescue";
    public static final String EXAM_LONG = "long_expedition";
    public static final String EXAM_RESCUE_HARD = "rescue_hard";
    public static final String EXAM_BOSS = "boss";
    /** Zähler, der festhält, ob die Gratis-Stube schon vergeben wurde. */
    private static final String FREE_SANCTUARY = "guild_free_sanctuary";

    /** Gespeicherter Gildendatensatz: Kennung, Name, Gründer und Mitglieder (UUIDs). */
    public record GuildRecord(String id, String name, String founder, String founderName, List<String> members) {
        /**
         * Only the id is required. A record stored without name, founder or members decodes with
         * empty strings or an empty list, and join treats an empty name as an unnamed guild.
         */
        static final Codec<GuildRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(GuildRecord::id),
                Codec.STRING.optionalFieldOf("name", "").forGetter(GuildRecord::name),
                Codec.STRING.optionalFieldOf("founder", "").forGetter(GuildRecord::founder),
                Codec.STRING.optionalFieldOf("founder_name", "").forGetter(GuildRecord::founderName),
                Codec.STRING.listOf().optionalFieldOf("members", List.of()).forGetter(GuildRecord::members))
                .apply(i, GuildRecord::new));

        /**
         * Returns a new record and keeps the member list unchanged.
         */
        GuildRecord withName(String n) {
            return new GuildRecord(id, n, founder, founderName, members);
        }

        /**
         * A duplicate UUID returns the same instance, so joining twice adds no second entry. The
         * result holds an immutable copy of the list.
         */
        GuildRecord withMember(String uuid) {
            if (members.contains(uuid)) return this;
            List<String> l = new ArrayList<>(members);
            l.add(uuid);
            return new GuildRecord(id, name, founder, founderName, List.copyOf(l));
        }
    }

    /** Alle Gilden, am Oberwelt-Level gespeichert. */
    public static final AttachmentType<List<GuildRecord>> GUILDS = AttachmentRegistry.builder()
            .persistent(GuildRecord.CODEC.listOf()).initializer(List::of)
            .buildAndRegister(NorteNo.id("guilds"));

    private GuildHall() {}

    /**
     * Calling this loads the class, which runs the static GUILDS registration.
     */
    public static void init() {}

    /** Voraussetzungen für einen Zielrang: Preis in Marken, wie viele Gefährten
        mindestens welchen Level haben müssen, und die abzulegende Prüfung. */
    public record Step(int price, int trainedCount, int trainedLevel, String exam) {}
    /**
     * Keyed by the target rank. Reaching JOURNEYMAN, for example, costs 32 marks, needs 5
     * companions at level 30 or higher, and needs the long_expedition exam. Ranks without an entry
     * make step return null.
     */
    private static final Map<Guild.Rank, Step> STEPS = Map.of(
            Guild.Rank.MEMBER, new Step(16, 3, 20, EXAM_RESCUE),
            Guild.Rank.JOURNEYMAN, new Step(32, 5, 30, EXAM_LONG),
            Guild.Rank.MASTER, new Step(64, 8, 40, EXAM_RESCUE_HARD),
            Guild.Rank.GRANDMASTER, new Step(128, 12, 50, EXAM_BOSS));

    public static Step step(Guild.Rank target) {
        return STEPS.get(target);
    }

    /** Wie viele Gefährten haben mindestens diesen Level? */
    public static int trained(PetData d, int level) {
        // Counts pets whose level is at least the given level. With pet levels 25, 30 and 41 and
        // level 30, the result is 2.
        return (int) d.pets.values().stream().filter(pr -> pr.lvl >= level).count();
    }

    /** Prüfung bestanden: der Zähler liegt über dem Sockel vom letzten Rangwechsel. */
    public static boolean examDone(PetData d, String exam) {
        // Strictly greater, so a counter equal to its baseline means no event has been counted
        // since the last snapshot. Base 5 with counter 5 fails, and one further event gives 6 > 5.
        return d.counter(EXAM + exam) > d.counter(EXAM_BASE + exam);
    }

    /** Sockel für die nächste Prüfung setzen (Beitritt, Aufstieg). */
    static void startNextExam(PetData d) {
        // The baseline belongs to the exam of the rank after the current one. On the top rank
        // there is nothing to set.
        Guild.Rank next = next(Guild.rank(d));
        if (next == null) return;
        Step s = step(next);
        // Snapshots the current counter as the new baseline. Exam events counted before this call
        // therefore never count toward this step.
        if (s != null) d.counters.put(EXAM_BASE + s.exam(), d.counter(EXAM + s.exam()));
    }

    /** Der nächste Rang, oder null auf dem höchsten. */
    public static Guild.Rank next(Guild.Rank r) {
        // The ladder follows the declaration order of Guild.Rank, so reordering the constants
        // changes who can be promoted to what.
        return r.ordinal() + 1 < Guild.Rank.values().length
                ? Guild.Rank.values()[r.ordinal() + 1] : null;
    }

    /** Ein Prüfungsereignis zählen. */
    public static void examEvent(ServerPlayer p, String exam) {
        // Counts regardless of membership or rank. Only events beyond the stored baseline affect
        // examDone.
        PetManager.data(p).addCounter(EXAM + exam, 1);
    }

    // ------------------------------------------------------------------
    // Beitritt. Das erste Mitglied gibt der Gilde ihren Namen.
    // ------------------------------------------------------------------

    public static boolean join(ServerPlayer p, String name) {
        if (!Guild.enabled(p)) return fail(p, "msg.mcpets.guild.mode_off");
        PetData d = PetManager.data(p);
        // An existing member gets false without any message.
        if (isMember(d)) return false;
        MinecraftServer server = p.level().getServer();
        GuildRecord g = main(server);
        // The given name is used only when the guild does not exist yet or has an empty name;
        // otherwise it is ignored. A new record names the joining player as founder and starts
        // with no members, because the member is added below.
        if (g == null || g.name().isEmpty()) {
            String clean = cleanName(name);
            if (clean == null) return fail(p, "msg.mcpets.guild.bad_name", MAX_NAME);
            g = g == null
                    ? new GuildRecord(MAIN, clean, p.getUUID().toString(), p.getName().getString(), List.of())
                    : g.withName(clean);
        }
        // put replaces the stored record with the same id.
        put(server, g.withMember(p.getUUID().toString()));
        Guild.ensure(p);
        d.guildId = MAIN;
        // The rank is only raised, so a player whose rank is already above APPLICANT keeps it.
        if (d.rank < Guild.Rank.APPLICANT.ordinal()) d.rank = Guild.Rank.APPLICANT.ordinal();
        // Runs after the rank is set, so the baseline targets the exam for the next rank from the
        // current one.
        startNextExam(d);
        // Einmaliges Startgeschenk: eine Stube.
        if (d.counter(FREE_SANCTUARY) == 0) {
            d.counters.put(FREE_SANCTUARY, 1);
            Perks.give(p, new ItemStack(ModBlocks.SANCTUARY_ITEM));
        }
        PetManager.msg(p, Component.translatable("msg.mcpets.guild.joined",
                Component.literal(g.name()).withStyle(ChatFormatting.GOLD),
                Guild.rank(d).displayName().withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f);
        // Unlock checks and the state sync run after all guild fields have changed, so both see
        // the new rank.
        PetUnlocks.check(p);
        Network.sendState(p);
        return true;
    }

    // ------------------------------------------------------------------
    // Rangaufstieg. Die Ausbildung ist die VORAUSSETZUNG, die Marke der PREIS,
    // und die Prüfung kommt dazu.
    // ------------------------------------------------------------------

    /** Warum der nächste Rang noch nicht möglich ist, als Lokalisierungsschlüssel.
        Null heißt: er ist möglich. */
    public static String cannotPromote(ServerPlayer p) {
        // The checks run in this order, so the player sees the first unmet reason: training before
        // exam before marks. Creative players skip only the mark check.
        if (!Guild.enabled(p)) return "msg.mcpets.guild.mode_off";
        PetData d = PetManager.data(p);
        if (!isMember(d)) return "msg.mcpets.guild.not_member";
        Guild.Rank next = next(Guild.rank(d));
        if (next == null) return "msg.mcpets.guild.top_rank";
        Step s = step(next);
        if (trained(d, s.trainedLevel()) < s.trainedCount()) return "msg.mcpets.guild.need_trained";
        if (!examDone(d, s.exam())) return "msg.mcpets.guild.need_exam";
        if (!p.isCreative() && Orders.count(p.getInventory(), ModItems.EXPEDITION_MARK) < s.price())
            return "msg.mcpets.guild.need_marks";
        return null;
    }

    public static boolean promote(ServerPlayer p) {
        // Uses the same checks as the dialog, so a promotion can only happen when cannotPromote
        // would report null.
        String why = cannotPromote(p);
        if (why != null) return fail(p, why);
        PetData d = PetManager.data(p);
        Guild.Rank next = next(Guild.rank(d));
        Step s = step(next);

        // Marks are removed before the rank changes, and not at all in creative mode.
        if (!p.isCreative()) Orders.remove(p.getInventory(), ModItems.EXPEDITION_MARK, s.price());
        d.rank = next.ordinal();
        // Sets the baseline for the exam of the rank after the new one.
        startNextExam(d);
        PetManager.msg(p, Component.translatable("msg.mcpets.guild.promoted",
                next.displayName().withStyle(ChatFormatting.GOLD),
                Component.literal(guildName(p.level().getServer())).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8f, 1.0f);
        PetUnlocks.check(p);
        Network.sendState(p);
        return true;
    }

    // ------------------------------------------------------------------
    // Gildenladen. Marken bezahlen die Stube, die Fahne und die Karte.
    // ------------------------------------------------------------------

    public static boolean buy(ServerPlayer p, String what) {
        // Only "banner" and "sanctuary" are sold. Any other value returns false without a message
        // or a charge.
        boolean banner = "banner".equals(what);
        if (!banner && !"sanctuary".equals(what)) return false;
        int price = banner ? BANNER_PRICE : SANCTUARY_PRICE;
        if (!p.isCreative() && Orders.count(p.getInventory(),
                ModItems.EXPEDITION_MARK) < price)
            return fail(p, "msg.mcpets.guild.shop_marks", price);
        if (!p.isCreative()) Orders.remove(p.getInventory(), ModItems.EXPEDITION_MARK, price);

        // The banner stack is built from the buyer's current rank ordinal.
        Perks.give(p, banner
                ? GuildBannerBlock.stack(Guild.rank(PetManager.data(p)).ordinal())
                : new ItemStack(ModBlocks.SANCTUARY_ITEM));
        p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 0.8f, 1.0f);
        return true;
    }

    public static final int MAP_PRICE = 4;
    /** Suchradius für das nächste Gildendorf. */
    static final int MAP_SEARCH = 6;

    /** Eine Karte mit Markierung am nächsten Gildendorf, nur in der Oberwelt. */
    public static boolean buyMap(ServerPlayer p) {
        // The price is checked first, but marks are removed only after a village is found. A wrong
        // dimension or a failed search therefore costs nothing.
        if (!p.isCreative() && Orders.count(p.getInventory(), ModItems.EXPEDITION_MARK) < MAP_PRICE)
            return fail(p, "msg.mcpets.guild.shop_marks", MAP_PRICE);
        ServerLevel level = p.level();
        if (level.dimension() != Level.OVERWORLD) return fail(p, "msg.mcpets.guild.map_overworld");
        // MAP_SEARCH is passed as the search radius, and false means already known structures are
        // also found.
        BlockPos at = level.findNearestMapStructure(GUILD_VILLAGES, p.blockPosition(), MAP_SEARCH, false);
        if (at == null) return fail(p, "msg.mcpets.guild.map_none");

        if (!p.isCreative()) Orders.remove(p.getInventory(), ModItems.EXPEDITION_MARK, MAP_PRICE);
        // Creates a map at scale 2, centered on the village, that tracks positions with unlimited
        // tracking.
        ItemStack map = MapItem.create(level, at.getX(), at.getZ(), (byte) 2, true, true);
        // Fills the map with a biome preview, as explorer maps do, so it shows terrain before it
        // is explored.
        MapItem.renderBiomePreviewMap(level, map);
        // Adds an X target marker at the village under the decoration key "+".
        MapItemSavedData.addTargetDecoration(map, at, "+", MapDecorationTypes.TARGET_X);
        map.set(DataComponents.CUSTOM_NAME,
                Component.translatable("item.mcpets.guild_map").withStyle(ChatFormatting.GOLD));
        Perks.give(p, map);
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.VILLAGER_WORK_CARTOGRAPHER, SoundSource.NEUTRAL, 1.0f, 1.0f);
        return true;
    }

    // ------------------------------------------------------------------
    // Umbenennen. Fehlt die Gilde noch, wird sie ohne Gründer angelegt.
    // ------------------------------------------------------------------

    public static boolean rename(MinecraftServer server, String name) {
        // Needs no player and no membership. If no guild exists, it creates one with an empty
        // founder and no members.
        String clean = cleanName(name);
        if (clean == null) return false;
        GuildRecord g = main(server);
        put(server, g == null ? new GuildRecord(MAIN, clean, "", "", List.of()) : g.withName(clean));
        return true;
    }

    public static List<GuildRecord> all(MinecraftServer server) {
        // Without a stored value, the attachment's initializer supplies an empty list.
        return server.overworld().getAttachedOrCreate(GUILDS);
    }

    /** Die Hauptgilde, oder null, solange niemand beigetreten ist. */
    public static GuildRecord main(MinecraftServer server) {
        // Linear search for the record with id MAIN.
        for (GuildRecord g : all(server)) {
            if (g.id().equals(MAIN)) return g;
        }
        return null;
    }

    /** Datensatz mit gleicher Kennung ersetzen oder anfügen. */
    private static void put(MinecraftServer server, GuildRecord g) {
        // Copies the stored list before editing it. Removing every record with the same id and
        // then appending keeps at most one record per id, with the new one at the end.
        List<GuildRecord> l = new ArrayList<>(all(server));
        l.removeIf(o -> o.id().equals(g.id()));
        l.add(g);
        server.overworld().setAttached(GUILDS, List.copyOf(l));
    }

    public static String guildName(MinecraftServer server) {
        // An empty string when no guild exists yet.
        GuildRecord g = main(server);
        return g == null ? "" : g.name();
    }

    public static boolean isMember(PetData d) {
        // Membership means only a non-empty guild id; join sets it to MAIN.
        return !d.guildId.isEmpty();
    }

    /** Leerraum zusammenfassen, 3 bis MAX_NAME Zeichen, kein Steuer- und kein
     *  Format-Zeichen. Null heißt: ungültig. */
    static String cleanName(String raw) {
        // Strips the ends and collapses inner whitespace before the length check. "  My   Guild "
        // becomes "My Guild", 8 characters, and passes. "A  B" becomes "A B", 3 characters, and
        // passes.
        if (raw == null) return null;
        String n = raw.strip().replaceAll("\\s+", " ");
        if (n.length() < 3 || n.length() > MAX_NAME) return null;
        for (char c : n.toCharArray()) {
            // The section sign is Minecraft's formatting code prefix, so names cannot carry color
            // or style codes.
            if (Character.isISOControl(c) || c == '\u00a7') return null;
        }
        return n;
    }

    /**
     * Always returns false, so callers can return its result directly as their failure value.
     */
    private static boolean fail(ServerPlayer p, String key, Object... args) {
        PetManager.msg(p, Component.translatable(key, args).withStyle(ChatFormatting.RED));
        return false;
    }

    // ------------------------------------------------------------------
    // Meister und Lager.
    // ------------------------------------------------------------------

    /** Spieler → Entitäts-ID des Meisters, bei dem er den Dialog geöffnet hat. */
    private static final java.util.Map<java.util.UUID, Integer> OPEN_MASTER =
            new java.util.HashMap<>();

    public static void openMaster(ServerPlayer p, GuildNpc npc) {
        // Stores the NPC's entity id, replacing any earlier master for this player. near later
        // resolves it again.
        OPEN_MASTER.put(p.getUUID(), npc.getId());
        Guild.ensure(p);
        // The dialog opens with true; action resends it with false after each action.
        Network.sendGuildMaster(p, true);
    }

    /** Höchstabstand zum Meister in Blöcken. */
    private static final double RANGE = 8.0;

    private static boolean near(ServerPlayer p,
                                java.util.Map<java.util.UUID, Integer> open,
                                GuildNpc.Role role) {
        // Resolves the stored id in the player's current level. An unknown id, a missing entity,
        // another role, or a distance beyond RANGE yields false. Squared distances are compared,
        // so the limit is 8 × 8 = 64.
        Integer id = open.get(p.getUUID());
        Entity e = id == null ? null : p.level().getEntity(id);
        return e instanceof GuildNpc n && n.role() == role
                && n.distanceToSqr(p) <= RANGE * RANGE;
    }

    public static boolean nearMaster(ServerPlayer p) { return near(p, OPEN_MASTER, GuildNpc.Role.MASTER); }

    /**
     * Storage proximity comes from ExpeditionLeader.near instead of a stored dialog entry.
     */
    public static boolean nearStorage(ServerPlayer p) {
        return ExpeditionLeader.near(p) != null;
    }

    /** Eine Aktion aus dem Meisterdialog. Jede prüft die Nähe neu. */
    public static void action(ServerPlayer p, String arg) {
        // Proximity is checked for every action, so an open dialog does nothing once the player
        // has walked away or the master is gone.
        if (!nearMaster(p)) return;
        // The limit of 2 keeps any later "|" in the argument. "join|A|B" gives the name "A|B",
        // which cleanName accepts.
        String[] a = arg.split("\\|", 2);
        // Unknown actions do nothing, but the dialog state is still resent.
        switch (a[0]) {
            case "join" -> join(p, a.length > 1 ? a[1] : "");
            case "promote" -> promote(p);
            case "buy" -> GuildHall.buy(p, a.length > 1 ? a[1] : "");
        }
        // Dialogzustand nach der Aktion neu senden.
        Network.sendGuildMaster(p, false);
    }

    /** Einen Gilden-NSC am Spieler aufstellen, mit Blick entgegen der
        Blickrichtung des Spielers; seine Heimat ist die Position des Spielers. */
    public static GuildNpc spawn(ServerPlayer p, GuildNpc.Role role) {
        // create can return null, in which case no entity is placed and the method returns null.
        GuildNpc npc = GuildNpc.typeOf(role).create(p.level(), EntitySpawnReason.COMMAND);
        if (npc == null) return null;
        // Adding 180 degrees to the player's yaw turns the NPC to face the player; pitch is level.
        npc.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot() + 180, 0);
        // The home is the player's block position, and its range comes from the role.
        npc.setHomeTo(p.blockPosition(), role.range);
        p.level().addFreshEntity(npc);
        return npc;
    }

}
