/*
 * Cross-checks the source and resources. It scans src/main/java with two regexes, one for
 * translation keys and one for advancement award calls. It then adds the keys and ids the code
 * builds at run time from enums, pet types and fixed number ranges. Each key must have an entry in
 * en_us.json, and each advancement must be loaded with the expected criterion. The last test
 * checks that a pet unlocked through a statistic also grants its own advancement and
 * collect/first. Paths are relative, so the scans need the project root as their working
 * directory.
 */
package de.norteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.norteno.pet.Guild;
import de.norteno.pet.PetData;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetResist;
import de.norteno.pet.PetSkins;
import de.norteno.pet.PetTraining;
import de.norteno.pet.PetType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ResourcesTest {
    /** A complete key literal: not ending in '.', and not a prefix joined with '+'. */
    private static final Pattern KEY = Pattern.compile("\"([a-z_]+\\.mcpets\\.[a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");
    /**
     * Matches calls such as award(p, "training/resist"). The first argument must be a single word
     * followed by exactly ", ", and the path must contain at least one slash.
     */
    private static final Pattern AWARD = Pattern.compile("award\\(\\w+, \"([a-z0-9_]+/[a-z0-9_/]+)\"\\)");

    /**
     * Returns group 1 of every match in every .java file under src/main/java. Duplicates are kept.
     */
    private static List<String> scan(Pattern p) throws IOException {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : files.filter(x -> x.toString().endsWith(".java")).toList()) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) found.add(m.group(1));
            }
        }
        return found;
    }

    @Test
    void everyKeyTheCodeUsesHasAText() throws IOException {
        JsonObject lang = JsonParser.parseString(
                Files.readString(Path.of("src/main/resources/assets/mcpets/lang/en_us.json"))).getAsJsonObject();
        Set<String> keys = new TreeSet<>(scan(KEY));
        // Guards the scan itself: if the regex stopped matching, an empty set would otherwise pass
        // the final check.
        assertTrue(keys.contains("msg.mcpets.already_owned"));
        for (PetType t : PetType.ALL) {
            keys.addAll(List.of(t.nameKey(), t.nameKey() + ".desc"));
            for (String s : PetSkins.of(t)) keys.add(PetSkins.key(s));
        }
        for (PetType.Rarity r : PetType.Rarity.values()) keys.addAll(List.of(r.key(), r.key() + ".pet"));
        for (Guild.Rank r : Guild.Rank.values()) keys.add(r.key());
        for (PetData.Mode m : PetData.Mode.values()) keys.addAll(List.of(m.key(), m.key() + ".hint"));
        for (PetResist.Kind k : PetResist.Kind.values())
            for (String s : List.of("", ".desc", ".exposure", ".item")) keys.add("resist.mcpets." + k.id() + s);
        for (String t : PetTraining.KEYS) keys.addAll(List.of("talent.mcpets." + t, "talent.mcpets." + t + ".how"));
        for (GuildNpc.Role r : GuildNpc.Role.values()) {
            keys.add("entity.mcpets." + r.id);
            // MASTER gets only its entity name. Every other role also needs dialogue lines line0
            // to line2.
            if (r != GuildNpc.Role.MASTER) for (int i = 0; i < 3; i++) keys.add("npc.mcpets." + r.id + ".line" + i);
        }
        // Keys built from a prefix and a number whose range the code fixes.
        Map<String, Integer> numbered = Map.of("gui.mcpets.exp.talent.", 3, "gui.mcpets.orders.tier.", 3,
                "gui.mcpets.lore.rarity.", 3, "gui.mcpets.sanctuary.access.", 3,
                "seer.mcpets.overall.", ModVillagers.overall(100) + 1, "seer.mcpets.grade.", ModVillagers.grade(15) + 1);
        // Each entry adds its prefix followed by 0 up to n-1, so an entry of 3 yields .0, .1 and
        // .2. The +1 on the seer entries makes the index that overall(100) or grade(15) returns
        // one of the keys.
        numbered.forEach((prefix, n) -> { for (int i = 0; i < n; i++) keys.add(prefix + i); });
        // Removing the keys that exist leaves only the missing ones, which the assertion prints.
        keys.removeIf(lang::has);
        assertEquals(Set.of(), keys, "keys without a text in en_us.json");
    }

    @Test
    void everyAwardedAdvancementIsLoadedWithItsCriterion() throws IOException {
        StandInLauncher.Session s = TestHost.start(0);
        List<String> missing = new ArrayList<>();
        List<String> done = new ArrayList<>(scan(AWARD));
        // Guards the AWARD regex in the same way the key test guards its own.
        assertTrue(done.contains("training/resist"));
        for (PetType.Rarity r : PetType.Rarity.values()) done.add("collect/" + r.name().toLowerCase());
        for (int l : new int[] {10, 25, 50, 75, 100}) done.add("growth/level_" + l);
        for (String path : done) {
            var h = s.server.getAdvancements().get(NorteNo.id(path));
            // Collect, growth and awarded advancements need a criterion named "done". Per-pet
            // advancements need "unlock".
            if (h == null || !h.criteria().contains("done")) missing.add(path);
        }
        for (PetType t : PetType.ALL) {
            var h = s.server.getAdvancements().get(NorteNo.id("pets/" + t.id));
            if (h == null || !h.criteria().contains("unlock")) missing.add("pets/" + t.id);
        }
        // The session is stopped before the assertion, so it closes even when advancements are
        // missing.
        s.stop();
        assertEquals(List.of(), missing);
    }

    @Test
    void awardsAreHeldAfterTheUnlockThatEarnsThem() {
        StandInLauncher.Session s = TestHost.start(0);
        ServerPlayer p = s.player();
        var pet = s.server.getAdvancements().get(NorteNo.id("pets/chicken"));
        var first = s.server.getAdvancements().get(NorteNo.id("collect/first"));
        assertFalse(p.getAdvancements().getOrStartProgress(pet).isDone());
        // 64 thrown eggs meet the chicken's requirement; the periodic check unlocks it.
        p.awardStat(Stats.ITEM_USED.get(Items.EGG), 64);
        // Lets the server run so the periodic unlock check gets a chance to see the egg statistic.
        s.run("tick 120");
        assertTrue(PetManager.data(p).owns(PetType.CHICKEN));
        assertTrue(p.getAdvancements().getOrStartProgress(pet).isDone());
        // The pet's unlock also completes collect/first.
        assertTrue(p.getAdvancements().getOrStartProgress(first).isDone());
        s.stop();
    }
}
