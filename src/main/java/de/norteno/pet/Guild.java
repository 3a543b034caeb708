package de.norteno.pet;

import com.mojang.serialization.Codec;

import de.norteno.NorteNo;
import de.norteno.net.Network;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;

/** Die Gilden-Stufen-Logik: Raenge, Pet-Limits, Gilden-Rudel und Gamerules. */
public final class Guild {

    /** Anzahl Plaetze im Gilden-Rudel; nur diese Pets koennen gerufen werden. */
    public static final int RETINUE = 2;

    private Guild() {}

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Guild::onServerStarted);
        GameRuleEvents.changeCallback(GUILD_MODE)
            .register((on, server) -> onModeChanged(server, on));
    }

    // ---- Gamerule --------------------------------------------------------

    public static final GameRule<Boolean> GUILD_MODE =
        GameRuleBuilder.forBoolean(true)
            .category(GameRuleCategory.PLAYER)
            .buildAndRegister(NorteNo.id("guild_mode"));

    public static final GameRule<Boolean> SANCTUARIES =
        GameRuleBuilder.forBoolean(true)
            .category(GameRuleCategory.PLAYER)
            .buildAndRegister(NorteNo.id("sanctuaries"));

    public static final GameRule<Integer> MAX_SANCTUARIES =
        GameRuleBuilder.forInteger(5).range(0, 64)
            .category(GameRuleCategory.PLAYER)
            .buildAndRegister(NorteNo.id("max_sanctuaries"));

    public static boolean enabled(MinecraftServer server) {
        // A null server counts as guild mode off. The rule is read from the overworld.
        return server != null && server.overworld().getGameRules().get(GUILD_MODE);
    }

    public static boolean enabled(ServerPlayer p) {
        return enabled(p.level().getServer());
    }

    // ---- Auto-Off in Bestandswelten ----------------------------------------

    /** Attachment nur in der Overworld: "Welt schon mal gesehen?". */
    public static final AttachmentType<Boolean> WORLD_KNOWN = AttachmentRegistry
        .<Boolean>builder()
        .persistent(Codec.BOOL)
        .initializer(() -> false)
        .buildAndRegister(NorteNo.id("guild_known"));

    private static void onServerStarted(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // The attachment is persistent and starts false, so this branch runs once per world. Later
        // starts return here, so a rule an admin turned back on stays on.
        if (overworld.getAttachedOrCreate(WORLD_KNOWN)) return; // bekannte Welt
        overworld.setAttached(WORLD_KNOWN, true);               // erste Sichtung merken
        // Only worlds that were already played get guild mode switched off. A world with game time
        // 0 keeps the default of true.
        if (existingWorld(overworld.getGameTime()) && enabled(server)) {
            overworld.getGameRules().set(GUILD_MODE, false, server);
            NorteNo.LOGGER.info("Pet Companions: existing world, guild mode switched off (gamerule mcpets:guild_mode)");
        }
    }

    /** Eine Welt gilt als bestehend, sobald in ihr schon Spielzeit vergangen ist. */
    public static boolean existingWorld(long gameTime) {
        return gameTime > 0L;
    }

    /** Gamerule-Wechsel: beim Einschalten das Rudel jedes Spielers bereinigen;
     *  in jedem Fall den Zustand neu senden. */
    private static void onModeChanged(MinecraftServer server, boolean on) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only switching on cleans up retinues. Switching off leaves them as they are, but the
            // state is resent either way.
            if (on) ensure(p);
            Network.sendState(p);
        }
    }

    // ---- Limit + Rang ----------------------------------------------------

    /** Gildenraenge mit Pet-Limit (-1 = unbegrenzt) und hoechster erlaubter Seltenheit. */
    public enum Rank {
        /**
         * Declaration order is load-bearing. Ranks are saved by ordinal, and byIndex, rankForCount
         * and neededRank all assume limits rise from top to bottom. NONE's limit is the retinue
         * size.
         */
        NONE        (RETINUE,  PetType.Rarity.RARE),
        APPLICANT   (4,  PetType.Rarity.RARE),
        MEMBER      (8,  PetType.Rarity.RARE),
        JOURNEYMAN  (14,  PetType.Rarity.EPIC),
        MASTER      (22,  PetType.Rarity.LEGENDARY),
        GRANDMASTER (-1,  PetType.Rarity.LEGENDARY);

        public final int limit;
        public final PetType.Rarity maxRarity;

        Rank(int limit, PetType.Rarity maxRarity) {
            this.limit = limit;
            this.maxRarity = maxRarity;
        }

        public static Rank byIndex(int i) {
            Rank[] v = values();
            // Clamps out-of-range stored ranks. A negative value from a save without a rank reads
            // as NONE, and too large a value reads as GRANDMASTER.
            return v[Math.max(0, Math.min(v.length - 1, i))];
        }

        /** Rang deckt die Seltenheit ab. */
        public boolean allows(PetType.Rarity r) { return r.ordinal() <= maxRarity.ordinal(); }

        /**
         * Strict < means there is room for one more pet beyond the owned count. A negative limit
         * means unlimited.
         */
        public boolean hasRoom(int owned) { return limit < 0 || owned < limit; }

        /** Uebersetzungsschluessel des Rangs. */
        public String key() { return "guild.mcpets.rank." + name().toLowerCase(java.util.Locale.ROOT); }
        public MutableComponent displayName() { return Component.translatable(key()); }
    }

    public static Rank rank(PetData d) { return Rank.byIndex(d.rank); }

    /** Niedrigster Rang, dessen Limit diese Anzahl Pets noch fasst. */
    public static Rank rankForCount(int owned) {
        // Uses <= because the count must fit, not leave room. Example: 4 pets gives APPLICANT, 5
        // gives MEMBER, and 23 gives GRANDMASTER.
        for (Rank r : Rank.values()) if (r.limit < 0 || owned <= r.limit) return r;
        return Rank.GRANDMASTER;
    }

    /** Welcher Rang wird fuer DIESES Pet gebraucht? (null = kein Problem / Modus aus). */
    public static Rank neededRank(MinecraftServer server, PetData d, PetType t) {
        // Owned pets never need a rank. In this case and with guild mode off, the result is null.
        if (!enabled(server) || d.owns(t)) return null;
        return neededRank(rank(d), d.pets.size(), t.rarity);
    }

    /** Seltenheit ist erlaubt, aber es ist kein Platz mehr frei. */
    public static boolean limitReached(Rank have, int owned, PetType.Rarity rarity) {
        return have.allows(rarity) && !have.hasRoom(owned);
    }

    /** Meldung, warum ein Pet gesperrt ist: volles Limit oder zu niedriger Rang. */
    public static Component blockedMessage(ServerPlayer p, PetData d, PetType t, Rank need, boolean ready) {
        Rank have = rank(d);
        Component needName = need.displayName().withStyle(ChatFormatting.GOLD);
        // A rarity above the rank is reported as needs_rank even when the limit is also full.
        if (limitReached(have, d.pets.size(), t.rarity)) {
            return ready
                ? Component.translatable("msg.mcpets.guild.ready_limit",
                    PetManager.petName(p, t), have.limit, needName)
                : Component.translatable("msg.mcpets.guild.limit_reached", have.limit, needName);
        }
        return ready
            ? Component.translatable("msg.mcpets.guild.ready_needs_rank",
                PetManager.petName(p, t), t.rarity.petLabel(), needName)
            : Component.translatable("msg.mcpets.guild.needs_rank", t.rarity.petLabel(), needName);
    }

    /** Erster hoehere Rang, der die Seltenheit erlaubt und Platz hat;
     *  null, wenn der aktuelle Rang schon reicht. */
    public static Rank neededRank(Rank have, int owned, PetType.Rarity rarity) {
        if (have.allows(rarity) && have.hasRoom(owned)) return null;
        for (Rank r : Rank.values()) {
            // Takes the lowest higher rank meeting both conditions. Example: MEMBER with 8 pets
            // wanting an EPIC pet needs JOURNEYMAN (limit 14, so 8 < 14).
            if (r.ordinal() > have.ordinal() && r.allows(rarity) && r.hasRoom(owned)) return r;
        }
        return Rank.GRANDMASTER;
    }

    /** Rang setzen, naechste Pruefung starten, Freischaltungen pruefen und Zustand senden. */
    public static void setRank(ServerPlayer p, Rank r) {
        PetData d = PetManager.data(p);
        // Stored as an ordinal, so reordering Rank changes the meaning of saved data.
        d.rank = r.ordinal();
        // Ab Anwaerter gehoert der Spieler zum gemeinsamen Gildenhaus (id "main").
        if (r.ordinal() >= Rank.APPLICANT.ordinal() && d.guildId.isEmpty())
            d.guildId = "main";
        GuildHall.startNextExam(d);
        PetUnlocks.check(p);
        Network.sendState(p);
    }

    // ---- Gilden-Rudel ----------------------------------------------------

    /** Rufbar, wenn der Gildenmodus aus ist oder das Pet im Rudel steht. */
    public static boolean callable(ServerPlayer p, PetType t) {
        return !enabled(p) || inRetinue(PetManager.data(p), t);
    }

    /** Neues Pet ins Rudel setzen, solange ein Platz frei ist; sonst bleibt es
     *  in der Truhe (mit Meldung im Gildenmodus). */
    public static boolean placeNew(ServerPlayer p, PetType t) {
        PetData d = PetManager.data(p);
        // Already placed counts as success, and an id is never added twice.
        if (d.retinue.contains(t.id)) return true; // schon dabei
        // Free slots are filled even with guild mode off. The storage message is sent only while
        // it is on.
        if (d.retinue.size() < RETINUE) { d.retinue.add(t.id); return true; }
        if (enabled(p)) PetManager.msg(p, Component.translatable(
            "msg.mcpets.guild.to_storage", PetManager.petName(p, t)).withStyle(ChatFormatting.YELLOW));
        return false;
    }

    /** Pet aus dem Rudel entfernen. */
    public static void forget(PetData d, PetType t) {
        d.retinue.remove(t.id);
    }

    public static boolean inRetinue(PetData d, PetType t) {
        return d.retinue.contains(t.id);
    }

    /** Rudel bereinigen: unbekannte, nicht besessene und in einem Heiligtum
     *  lebende Pets raus; ein aktives Pet ausserhalb des Rudels wird entlassen. */
    public static void ensure(ServerPlayer p) {
        if (!enabled(p)) return;
        PetData d = PetManager.data(p);
        // A negative rank marks a save without a rank, which is migrated before the cleanup.
        if (d.rank < 0) migrate(d); // Alt-Spielstand ohne Rang
        // The null check on byId comes first, so homeOf is never called with an unknown type. Pets
        // living in a sanctuary also lose their retinue slot.
        d.retinue.removeIf(id -> PetType.byId(id) == null || !d.pets.containsKey(id)
            || Sanctuaries.homeOf(p, PetType.byId(id)) != null);
        // Runs after the cleanup, so an active pet that just lost its slot is dismissed.
        if (!d.active.isEmpty() && !d.retinue.contains(d.active)) PetManager.dismiss(p);
    }

    /** Alt-Spielstand-Migration: Rang nach Anzahl Pets; Rudel priorisiert
     *  aktiv → zuletzt gerufen → hoechste Stufe. Uebrige Pets bleiben in der Truhe. */
    public static void migrate(PetData d) {
        // max keeps a rank that is already higher. For the -1 of an old save, the rank comes from
        // the pet count, e.g. 10 pets gives JOURNEYMAN.
        d.rank = Math.max(d.rank, rankForCount(d.pets.size()).ordinal());
        java.util.List<String> keep = new java.util.ArrayList<>();
        // active and last must be non-null, because List.of rejects null; an empty string means
        // none. The active pet gets priority, and the same id is kept only once.
        for (String id : java.util.List.of(d.active, d.last))
            if (!id.isEmpty() && d.pets.containsKey(id) && !keep.contains(id)) keep.add(id);
        // Negating the level sorts highest level first. Pets of unknown type are skipped when
        // filling the free slots.
        d.pets.entrySet().stream()
            .sorted(java.util.Comparator.comparingInt(
                (java.util.Map.Entry<String, PetData.Progress> e) -> -e.getValue().lvl))
            .map(java.util.Map.Entry::getKey)
            .filter(id -> PetType.byId(id) != null && !keep.contains(id))
            .forEach(id -> { if (keep.size() < RETINUE) keep.add(id); });
        d.retinue.clear();
        d.retinue.addAll(keep.subList(0, Math.min(RETINUE, keep.size())));
        GuildHall.startNextExam(d);
    }

    /** Rudel direkt setzen: nur eigene Pets, hoechstens RETINUE Stueck. */
    public static boolean setRetinue(ServerPlayer p, java.util.List<PetType> pets) {
        PetData d = PetManager.data(p);
        // All pets are checked before clearing, so a rejected list leaves the retinue untouched.
        for (PetType t : pets) if (!d.owns(t)) return false; // nur eigene Pets
        d.retinue.clear();
        // Duplicates and entries past RETINUE are dropped silently, and the call still returns
        // true. An empty list empties the retinue.
        for (PetType t : pets) if (!d.retinue.contains(t.id) && d.retinue.size() < RETINUE)
            d.retinue.add(t.id);

        // Ein aktives Pet ausserhalb des Rudels wird im Gildenmodus entlassen.
        if (!d.active.isEmpty() && !d.retinue.contains(d.active) && enabled(p))
            PetManager.dismiss(p);
        Network.sendState(p);
        return true;
    }

    /** Rudel tauschen: take holt ein Pet aus der Truhe ins Rudel, give legt ein
     *  Rudelmitglied ab. take uebernimmt dabei die Position von give. */
    public static boolean swap(ServerPlayer p, PetType take, PetType give) {
        if (!enabled(p) || (take == null && give == null)) return false;
        PetData d = PetManager.data(p);
        // give must already be in the retinue. Otherwise the call is refused before any message is
        // sent.
        if (give != null && !d.retinue.contains(give.id)) return false;

        if (take != null) {
            if (!d.owns(take) || d.retinue.contains(take.id)) return false;
            if (Expeditions.onExpedition(d.progress(take))) {
                PetManager.msg(p, Component.translatable(
                    "msg.mcpets.guild.take_on_expedition", PetManager.petName(p, take))
                    .withStyle(ChatFormatting.RED));
                return false;
            }
            if (Loans.locked(p, take)) {
                PetManager.msg(p, Component.translatable(
                    "msg.mcpets.loan.offered_locked", PetManager.petName(p, take))
                    .withStyle(ChatFormatting.RED));
                return false;
            }
            Sanctuaries.Sanctuary home = Sanctuaries.homeOf(p, take);
            if (home != null) { PetManager.msg(p, Sanctuaries.livesThere(p, take, home)); return false; }
            // Without give no slot is freed, so a full retinue blocks the take.
            if (give == null && d.retinue.size() >= RETINUE) {
                PetManager.msg(p, Component.translatable("msg.mcpets.guild.retinue_full")
                    .withStyle(ChatFormatting.RED));
                return false;
            }
        }

        // The index is read before give is removed, so take lands in give's old slot; without give
        // it appends. Example: retinue [a, b], give a, take c gives [c, b].
        int index = give == null ? d.retinue.size() : d.retinue.indexOf(give.id);
        if (give != null) {
            d.retinue.remove(give.id);
            // Removing the active pet from the retinue also dismisses it.
            if (give.id.equals(d.active)) PetManager.dismiss(p);
        }
        if (take != null) d.retinue.add(Math.min(index, d.retinue.size()), take.id);

        Component msg = take != null && give != null
            ? Component.translatable("msg.mcpets.guild.swapped",
                PetManager.petName(p, take), PetManager.petName(p, give))
            : take != null
                ? Component.translatable("msg.mcpets.guild.taken", PetManager.petName(p, take))
                : Component.translatable("msg.mcpets.guild.stored", PetManager.petName(p, give));
        // msg is typed as Component, so copy() provides a mutable one to style.
        PetManager.msg(p, msg.copy().withStyle(ChatFormatting.GREEN));
        Network.sendState(p);
        return true;
    }

    /** Im Gildenmodus lassen sich nur Pets im Rudel einstellen. */
    public static boolean settingsAllowed(ServerPlayer p, PetType t) {
        if (!enabled(p) || inRetinue(PetManager.data(p), t)) return true;
        PetManager.msg(p, Component.translatable(
            "msg.mcpets.guild.settings_retinue_only", PetManager.petName(p, t))
            .withStyle(ChatFormatting.RED));
        return false;
    }

    public static Component inStorageMessage(ServerPlayer p, PetType t) {
        return Component.translatable("msg.mcpets.guild.in_storage",
            PetManager.petName(p, t)).withStyle(ChatFormatting.RED);
    }
}
