package de.norteno.pet;

import de.norteno.NorteNo;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.rabbit.Rabbit;

/**
 * Pet skins: which visual variants each pet type knows in vanilla (wolf variants,
 * cat variants, parrot colors, …) plus recolour tints for types without variants.
 *
 * <p>On the server the variant is written into the pet's variant components
 * (pandas get their genes set instead).</p>
 */
public final class PetSkins {
    /**
     * This id is the first entry of the tint list and so the default skin for types without
     * vanilla variants.
     */
    public static final String DEFAULT = "default";

    /** The recolour skins and their tint colours (skin id → ARGB). */
    private static final Map<String, Integer> TINTS = Map.of(
            "tint_gold", 0xFFFFD34D,
            "tint_frost", 0xFFA5E6FF,
            "tint_shadow", 0xFF6A6A80,
            "tint_emerald", 0xFF7BE395,
            "tint_ruby", 0xFFFF7A7A,
            "tint_amethyst", 0xFFC79BFF);

    /** Order of the tints in the skin list. */
    private static final java.util.List<String> TINT_ORDER =
            java.util.List.of("tint_gold", "tint_frost", "tint_shadow", "tint_emerald", "tint_ruby",
                    "tint_amethyst");

    private PetSkins() {}

    /** The variant ids a pet type knows (first = default). */
    public static List<String> of(PetType t) {
        // Each id must match the vanilla registry id or serialized name that apply() looks up.
        return switch (t) {
            case WOLF -> List.of("pale", "ashen", "black", "chestnut", "rusty", "spotted", "snowy",
                    "striped", "woods");
            case CAT -> List.of("tabby", "black", "red", "siamese", "british_shorthair", "calico",
                    "persian", "ragdoll", "white", "jellie", "all_black", "ocelot");
            case PARROT -> List.of("red_blue", "blue", "green", "yellow_blue", "gray");
            case RABBIT -> List.of("brown", "white", "black", "white_splotched", "gold", "salt", "evil");
            case AXOLOTL -> List.of("lucy", "wild", "gold", "cyan", "blue");
            case CHICKEN -> List.of("temperate", "warm", "cold");
            case MOOSHROOM -> List.of("red", "brown");
            case PANDA -> List.of("normal", "lazy", "worried", "playful", "brown", "weak", "aggressive");
            case VILLAGER -> List.of("plains", "desert", "jungle", "savanna", "snow", "swamp", "taiga");
            case ZOMBIE -> List.of("default", "husk", "drowned");
            // Species without vanilla variants get the tints to choose from.
            default -> {
                var all = new java.util.ArrayList<String>();
                all.add(DEFAULT);
                all.addAll(TINT_ORDER);
                // Returns an unmodifiable list, like the other branches.
                yield List.copyOf(all);
            }
        };
    }

    public static String defaultSkin(PetType t) {
        return of(t).get(0);
    }

    public static boolean exists(PetType t, String id) {
        return of(t).contains(id);
    }

    /** A recolour's ARGB tint, or -1 (no tint) for the default / vanilla variants. */
    public static int tint(String id) {
        var c = TINTS.get(id);
        // -1 is 0xFFFFFFFF, which no listed tint uses, so it can stand for no tint.
        return c == null ? -1 : c;
    }

    /** Lang key for a skin name. */
    public static String key(String id) {
        return "skin.mcpets." + id;
    }

    /** Apply a skin to the pet (server side). No-op for unknown skins. */
    public static void apply(Mob mob, PetType type, String skin) {
        // Does nothing on the client, for null skins, and for ids not listed for this type.
        if (!(mob.level() instanceof ServerLevel level) || skin == null || !exists(type, skin)) return;
        // A failed lookup or component write is logged instead of breaking the caller.
        try {
            switch (type) {
                case WOLF -> set(level, mob, Registries.WOLF_VARIANT, DataComponents.WOLF_VARIANT, skin);
                case CAT -> set(level, mob, Registries.CAT_VARIANT, DataComponents.CAT_VARIANT, skin);
                case PARROT -> mob.setComponent(DataComponents.PARROT_VARIANT,
                        byName(Parrot.Variant.values(), skin));
                case RABBIT -> mob.setComponent(DataComponents.RABBIT_VARIANT,
                        byName(Rabbit.Variant.values(), skin));
                case AXOLOTL -> mob.setComponent(DataComponents.AXOLOTL_VARIANT,
                        byName(Axolotl.Variant.values(), skin));
                case CHICKEN -> set(level, mob, Registries.CHICKEN_VARIANT, DataComponents.CHICKEN_VARIANT,
                        skin);
                case MOOSHROOM -> mob.setComponent(DataComponents.MOOSHROOM_VARIANT,
                        byName(MushroomCow.Variant.values(), skin));
                case PANDA -> {
                    // Both genes are set so that recessive genes such as brown also show.
                    if (mob instanceof Panda panda) { // panda variants are genes, not a component
                        var g = byName(Panda.Gene.values(), skin);
                        panda.setMainGene(g);
                        panda.setHiddenGene(g);
                    }
                }
                case VILLAGER -> set(level, mob, Registries.VILLAGER_TYPE, DataComponents.VILLAGER_VARIANT,
                        skin);
                default -> { /* no vanilla variant */ }
            }
        } catch (RuntimeException e) {
            NorteNo.LOGGER.warn("Pet Companions: could not apply skin {} to {}", skin, type.id, e);
        }
    }

    private static <T> void set(ServerLevel level, Mob mob, net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<T>> registry,
                                net.minecraft.core.component.DataComponentType<net.minecraft.core.Holder<T>> component, String id) {
        // Ids are looked up in the minecraft namespace; an id missing from the registry leaves the
        // pet unchanged.
        level.registryAccess().lookupOrThrow(registry)
                .get(net.minecraft.resources.ResourceKey.create(registry, Identifier.withDefaultNamespace(id)))
                .ifPresent(h -> mob.setComponent(component, h));
    }

    private static <E extends Enum<E> & StringRepresentable> E byName(E[] values, String id) {
        for (E e : values) {
            if (e.getSerializedName().equals(id)) return e;
        }
        // An unmatched id falls back to the first constant instead of throwing.
        return values[0];
    }
}
