package de.norteno.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Client side of body-shape skins: vanilla texture identifiers under
 * {@code textures/entity/} are passed through [swap], which redirects them to
 * a resource pack variant if one exists; otherwise everything stays vanilla.
 *
 * <p>The scope marker ([CURRENT]) limits the redirect to the duration of one
 * pet's render, so real mobs are not affected.
 */
public final class SkinTextures {
    /** Pets for which tint skins ship their own textures. */
    private static final java.util.Set<String> TEXTURED = java.util.Set.of(
            "enderman", "turtle", "dolphin", "pufferfish", "elder_guardian",
            "ghast", "warden", "endermite", "allay", "polar_bear", "blaze",
            "wither_skeleton", "silverfish", "piglin_brute", "bee", "slime");

    /** Set only while a skinned pet renders: [pet, skin]. */
    public static final ThreadLocal<String[]> CURRENT = new ThreadLocal<>();

    /** Existence decision per variant — the resource gets looked up at most once. */
    private static final Map<Identifier, Boolean> EXISTS = new ConcurrentHashMap<>();

    private SkinTextures() {
    }

    /** Whether a swap for this pet/skin combination is even worth asking about. */
    public static boolean has(String pet, String skin) {
        // zombie accepts only husk or drowned, cat only ocelot. Other pets need a tint_ skin and
        // must be listed in TEXTURED.
        return "zombie".equals(pet) ? ("husk".equals(skin) || "drowned".equals(skin))
                : "cat".equals(pet) ? "ocelot".equals(skin)
                : skin.startsWith("tint_") && TEXTURED.contains(pet);
    }

    /** Maps a vanilla texture identifier onto the pack variant; falls back to the original. */
    public static Identifier swap(Identifier id) {
        String[] cur = CURRENT.get();
        // Outside a pet render, or for non-vanilla or non-entity textures, the identifier passes
        // through unchanged.
        if (cur == null || id == null || !"minecraft".equals(id.getNamespace())
                || !id.getPath().startsWith("textures/entity/")) {
            return id;
        }
        String path = id.getPath();
        // The file name is the part after the last slash, and it is reused for the variant path.
        String file = path.substring(path.lastIndexOf('/') + 1);
        Identifier cand;
        // zombie.png becomes textures/entity/zombie/<skin>.png, for example husk.png. Other pets
        // map, say, bee + tint_gold + bee.png to mcpets:textures/entity/skin/bee/gold/bee.png.
        if ("zombie".equals(cur[0])) {
            if (file.equals("zombie.png")) cand = Identifier.withDefaultNamespace("textures/entity/zombie/" + cur[1] + ".png");
            else if (file.equals("zombie_baby.png")) cand = Identifier.withDefaultNamespace("textures/entity/zombie/" + cur[1] + "_baby.png");
            else return id;
        } else if ("cat".equals(cur[0])) {
            // Collar layers keep their vanilla texture, so the collar still draws over the swapped
            // coat.
            if (!path.startsWith("textures/entity/cat/") || file.contains("collar")) return id;
            cand = Identifier.withDefaultNamespace("textures/entity/cat/" + cur[1] + (file.endsWith("_baby.png") ? "_baby.png" : ".png"));
        } else cand = Identifier.fromNamespaceAndPath("mcpets",
                "textures/entity/skin/" + cur[0] + "/" + cur[1].replace("tint_", "") + "/" + file);
        // A negative result is cached as well, so a missing variant costs one resource lookup and
        // then falls back to id.
        return EXISTS.computeIfAbsent(cand, k -> Minecraft.getInstance().getResourceManager().getResource(k).isPresent())
                ? cand : id;
    }
}
