/*
 * Lists the selectable pet creatures. Each one is tied to a vanilla entity type, a movement mode,
 * a scale value and a rarity, and it copies the rarity's color. Per-type tuning comes from switch
 * expressions: experience, health and damage multipliers, plus the combat role. Every switch
 * except role() has no default, so a new constant fails to compile until it gets an entry in each
 * of them and in PetTraining.kind. Lookup by id runs through migrateId first, so legacy ids
 * resolve to current types. The result then comes from a map built from values().
 */
package de.norteno.pet;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

/**
 * Die wählbaren Pet-Kreaturen.
 */
public enum PetType {

    /**
     * The id feeds translation keys, BY_ID lookup and PetTraining's crystal pity keys, so it must
     * be unique. A duplicate id makes Collectors.toMap throw during class initialization.
     */
    WOLF("wolf", EntityTypes.WOLF, Mode.TAMED, 0.0, Rarity.COMMON),
    CAT("cat", EntityTypes.CAT, Mode.TAMED, 0.0, Rarity.RARE),
    PARROT("parrot", EntityTypes.PARROT, Mode.TAMED, 0.75, Rarity.RARE),
    CHICKEN("chicken", EntityTypes.CHICKEN, Mode.LAND, 0.0, Rarity.COMMON),
    RABBIT("rabbit", EntityTypes.RABBIT, Mode.LAND, 0.0, Rarity.RARE),
    PANDA("panda", EntityTypes.PANDA, Mode.LAND, 0.0, Rarity.RARE),
    TURTLE("turtle", EntityTypes.TURTLE, Mode.LAND, 0.0, Rarity.COMMON),
    AXOLOTL("axolotl", EntityTypes.AXOLOTL, Mode.WATER, 0.0, Rarity.RARE),
    DOLPHIN("dolphin", EntityTypes.DOLPHIN, Mode.WATER, 0.0, Rarity.RARE),
    PUFFERFISH("pufferfish", EntityTypes.PUFFERFISH, Mode.WATER, 0.7, Rarity.COMMON),
    ELDER_GUARDIAN("elder_guardian", EntityTypes.ELDER_GUARDIAN, Mode.WATER, 0.2, Rarity.EPIC),
    GHAST("ghast", EntityTypes.GHAST, Mode.FLY, 0.18, Rarity.EPIC),
    WARDEN("warden", EntityTypes.WARDEN, Mode.LAND, 0.3, Rarity.LEGENDARY),
    ZOMBIE("zombie", EntityTypes.ZOMBIE, Mode.LAND, 0.0, Rarity.COMMON),
    ENDERMITE("endermite", EntityTypes.ENDERMITE, Mode.LAND, 0.7, Rarity.RARE),
    ALLAY("allay", EntityTypes.ALLAY, Mode.FLY, 0.0, Rarity.RARE),
    POLAR_BEAR("polar_bear", EntityTypes.POLAR_BEAR, Mode.LAND, 0.0, Rarity.RARE),
    BLAZE("blaze", EntityTypes.BLAZE, Mode.FLY, 0.5, Rarity.EPIC),
    WITHER_SKELETON("wither_skeleton", EntityTypes.WITHER_SKELETON, Mode.LAND, 0.45, Rarity.LEGENDARY),
    SILVERFISH("silverfish", EntityTypes.SILVERFISH, Mode.LAND, 0.7, Rarity.COMMON),
    ENDERMAN("enderman", EntityTypes.ENDERMAN, Mode.LAND, 0.35, Rarity.LEGENDARY),
    PIGLIN_BRUTE("piglin_brute", EntityTypes.PIGLIN_BRUTE, Mode.LAND, 0.0, Rarity.LEGENDARY),
    BEE("bee", EntityTypes.BEE, Mode.FLY, 0.0, Rarity.COMMON),
    MOOSHROOM("mooshroom", EntityTypes.MOOSHROOM, Mode.LAND, 0.0, Rarity.RARE),
    VILLAGER("villager", EntityTypes.VILLAGER, Mode.LAND, 0.0, Rarity.EPIC),
    SLIME("slime", EntityTypes.SLIME, Mode.LAND, 0.0, Rarity.COMMON);

    /** Seltenheit mit Gewicht und Farbe. */
    public enum Rarity {
        /**
         * The color is copied into each PetType's color field at construction, so changing it here
         * recolors every pet of that rarity.
         */
        COMMON(12, ChatFormatting.WHITE),
        RARE(8, ChatFormatting.AQUA),
        EPIC(5, ChatFormatting.LIGHT_PURPLE),
        LEGENDARY(3, ChatFormatting.GOLD);
        public final int weight;
        public final ChatFormatting color;
        Rarity(int weight, ChatFormatting color) {
            this.weight = weight;
            this.color = color;
        }

        /** Name der Seltenheit. */
        public MutableComponent displayName() {
            return Component.translatable(key());
        }

        /** Seltenheits-Label für ein konkretes Pet. */
        public MutableComponent petLabel() {
            return Component.translatable(key() + ".pet");
        }

        /**
         * Lowercasing with Locale.ROOT keeps keys independent of the server's default locale. For
         * example, LEGENDARY gives "rarity.mcpets.legendary" and petLabel gives
         * "rarity.mcpets.legendary.pet".
         */
        public String key() {
            return "rarity.mcpets." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Bewegungsart des Pets. */
    public enum Mode { TAMED, LAND, FLY, WATER }

    /** Kampfrolle. */
    public enum Role { FIGHTER, NORMAL, SMALL, RANGED }

    public final String id;
    public final EntityType<?> entityType;
    public final ChatFormatting color;
    public final Mode mode;
    public final double scale;
    public final Rarity rarity;

    PetType(String id, EntityType<?> entityType, Mode mode, double scale, Rarity rarity) {
        this.id = id;
        this.entityType = entityType;
        this.rarity = rarity;
        // Color is not a constructor argument, so it always equals rarity.color and cannot be set
        // per pet.
        this.color = rarity.color;
        this.mode = mode;
        this.scale = scale;
    }

    /** True for pets that move by flying. */
    public boolean flies() {
        return mode == Mode.FLY;
    }

    public String nameKey() {
        // For example, ELDER_GUARDIAN gives "pet.mcpets.elder_guardian", and description() appends
        // ".desc" to that key.
        return "pet.mcpets." + id;
    }

    public MutableComponent displayName() {
        return Component.translatable(nameKey());
    }

    public MutableComponent description() {
        return Component.translatable(nameKey() + ".desc");
    }

    /** Erfahrungs-Multiplikator des Pets. */
    public double expFactor() {
        // This switch has no default, so the compiler rejects any constant without a case. Values
        // below 1.0 make a pet gain experience more slowly than the 1.0 baseline.
        return switch (this) {
            case WOLF -> 0.9;             case CAT -> 1.0;           case PARROT -> 1.0;
            case CHICKEN -> 0.7;          case RABBIT -> 1.0;            case PANDA -> 1.0;
            case TURTLE -> 0.8;           case AXOLOTL -> 1.0;           case DOLPHIN -> 1.0;
            case PUFFERFISH -> 0.8;      case ELDER_GUARDIAN -> 1.2; case GHAST -> 1.2;
            case BLAZE -> 1.2;
            case WARDEN -> 1.3;           case ZOMBIE -> 0.9;              case ENDERMITE -> 1.0;
            case ALLAY -> 1.0;           case POLAR_BEAR -> 1.0;     case WITHER_SKELETON -> 1.3;
            case SILVERFISH -> 0.9;      case ENDERMAN -> 1.3;         case PIGLIN_BRUTE -> 1.3;
            case BEE -> 0.8;              case MOOSHROOM -> 1.0;        case VILLAGER -> 1.2;
            case SLIME -> 0.9;
        };
    }

    /** Lebens-Multiplikator des Pets. */
    public double healthFactor() {
        // PetTraining.onPetHurt divides damage by 5 × max(0.3, this factor). So 10 damage earns
        // WARDEN (2.0) one vitality unit and CHICKEN (0.5) four units, which makes sturdier pets
        // train vitality more slowly.
        return switch (this) {
            case WOLF -> 1.2;             case CAT -> 0.9;           case PARROT -> 0.6;
            case CHICKEN -> 0.5;          case RABBIT -> 0.5;            case PANDA -> 1.4;
            case TURTLE -> 1.6;           case AXOLOTL -> 1.0;           case DOLPHIN -> 1.0;
            case PUFFERFISH -> 0.6;      case ELDER_GUARDIAN -> 1.8; case GHAST -> 1.0;
            case BLAZE -> 1.0;
            case WARDEN -> 2.0;           case ZOMBIE -> 1.2;              case ENDERMITE -> 0.5;
            case ALLAY -> 0.7;           case POLAR_BEAR -> 1.3;     case WITHER_SKELETON -> 1.2;
            case SILVERFISH -> 0.5;      case ENDERMAN -> 1.2;         case PIGLIN_BRUTE -> 1.6;
            case BEE -> 0.6;              case MOOSHROOM -> 1.0;        case VILLAGER -> 0.9;
            case SLIME -> 0.8;
        };
    }

    /** Schadens-Multiplikator des Pets. */
    public double damageFactor() {
        // Like the other factor tables, this switch must list every constant because it has no
        // default.
        return switch (this) {
            case WOLF -> 1.1;             case CAT -> 1.1;           case PARROT -> 0.6;
            case CHICKEN -> 0.5;          case RABBIT -> 0.6;            case PANDA -> 1.1;
            case TURTLE -> 0.7;           case AXOLOTL -> 1.0;           case DOLPHIN -> 1.0;
            case PUFFERFISH -> 0.6;      case ELDER_GUARDIAN -> 0.9; case GHAST -> 1.2;
            case BLAZE -> 1.2;
            case WARDEN -> 1.3;           case ZOMBIE -> 1.1;              case ENDERMITE -> 0.7;
            case ALLAY -> 0.6;           case POLAR_BEAR -> 1.15;    case WITHER_SKELETON -> 1.4;
            case SILVERFISH -> 0.6;      case ENDERMAN -> 1.3;         case PIGLIN_BRUTE -> 1.35;
            case BEE -> 0.7;              case MOOSHROOM -> 0.8;        case VILLAGER -> 0.9;
            case SLIME -> 0.8;
        };
    }

    // ---- Kampf-Archetypen ---------------------------------------------------

    /** Kampfrolle: kleine Pets SMALL, Fernkämpfer RANGED, Nahkämpfer FIGHTER,
     *  sonst NORMAL. */
    public Role role() {
        // The default sends CAT, PANDA, TURTLE, AXOLOTL, DOLPHIN, MOOSHROOM and VILLAGER to
        // NORMAL. Unlike the factor switches, a newly added constant also lands here silently
        // instead of failing to compile.
        return switch (this) {
            case PARROT, CHICKEN, RABBIT, PUFFERFISH, ENDERMITE, ALLAY, SILVERFISH, BEE, SLIME -> Role.SMALL;
            case GHAST, ELDER_GUARDIAN, BLAZE -> Role.RANGED;
            case WOLF, WARDEN, ZOMBIE, POLAR_BEAR, WITHER_SKELETON, ENDERMAN, PIGLIN_BRUTE -> Role.FIGHTER;
            default -> Role.NORMAL;
        };
    }


    /** Ob die ID ein Alt-Typ ist, der in einen anderen Typ zusammengelegt wurde. */
    public static boolean merged(String id) {
        // Only "ocelot" returns true, matching the single entry in LEGACY_IDS. Both must be kept
        // in step when another id is merged.
        return "ocelot".equals(id);
    }

    /** Alte IDs und ihre aktuellen Entsprechungen. */
    private static final Map<String, String> LEGACY_IDS = Map.of(
            "ocelot", "cat");

    /**
     * byId("ocelot") migrates to "cat" and returns CAT. Null input returns null, and so does any
     * id missing from BY_ID. The BY_ID field is declared below, but enum constants and static
     * fields are initialized before any outside call can reach this method.
     */
    public static PetType byId(String id) { return id == null ? null : BY_ID.get(migrateId(id)); }
    public static String migrateId(String id) { return id == null ? null : LEGACY_IDS.getOrDefault(id, id); }
    /**
     * Built from values() after all constants exist, so every constant is reachable by its id.
     */
    private static final Map<String, PetType> BY_ID =
            Arrays.stream(values()).collect(Collectors.toMap(p -> p.id, Function.identity()));
    /**
     * List.of gives an unmodifiable list in declaration order, so callers cannot reorder or extend
     * the pet roster.
     */
    public static final List<PetType> ALL = List.of(values());

    /** Modell-ID des Spawn-Eis zum Entity-Typ: {@code minecraft:<typ>_spawn_egg}. */
    public String spawnEggModel() {
        // The path is the registry name without its namespace. ELDER_GUARDIAN yields
        // "elder_guardian" and so "minecraft:elder_guardian_spawn_egg". The namespace is always
        // hard-coded to minecraft.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(entityType).getPath();
        return "minecraft:" + path + "_spawn_egg";
    }
}
