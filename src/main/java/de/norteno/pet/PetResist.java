package de.norteno.pet;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/**
 * Damage resistance a pet trains per owner: pets that keep taking a kind of damage eventually take
 * less of it. Four kinds — water (sponge, or drowning/snowball hits), fire (potion or hit), breath
 * (potion or drowning hit), cold (leather boots or hit). Handing the matching item to the pet
 * grants the first stage directly; every further stage needs more damage taken.
 */
public final class PetResist {

    /** The kinds of damage a pet can train resistance against. */
    public enum Kind {
        WATER, FIRE, BREATH, COLD;
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    public static final int MAX_STAGE = 3;

    /**
     * To go from stage to stage+1, the pet has to take this many multiples of its max health
     * worth of damage of that kind.
     */
    private static final double[] NEED_HEALTH = {0.5, 1.5, 3.5};

    /**
     * The damage needed for one stage-up of a pet at {@code lvl}, at least 5.
     * @param stage the current stage (0–2), see {@link #NEED_HEALTH}
     */
    public static int need(PetType type, int lvl, int stage) {
        // Stage must be 0–2, because NEED_HEALTH has no entry for MAX_STAGE. With max health 20
        // and stage 1 this gives 1.5 × 20 = 30. With max health 8 and stage 0 it gives 4, which is
        // raised to 5.
        return (int) Math.max(5, Math.round(NEED_HEALTH[stage] * PetCombat.maxHealth(type, lvl)));
    }

    /** Multiplier on incoming damage per stage: none, 33 %, 66 %, 90 % less. */
    private static final float[] FACTOR = {1.0f, 0.67f, 0.34f, 0.10f};

    /**
     * Progress under this prefix is kept in tenths of damage, so fractional hits still add up.
     */
    private static final String PROGRESS = "respd:";

    private PetResist() {}

    /** Whether resistance against {@code kind} applies at all for the type. */
    public static boolean applies(PetType type, Kind kind) {
        return switch (kind) {
            case WATER -> type == PetType.BLAZE || type == PetType.ENDERMAN;
            case FIRE -> type != PetType.BLAZE && type != PetType.WITHER_SKELETON && type != PetType.GHAST;
            case BREATH -> type.mode != PetType.Mode.WATER
                && type != PetType.TURTLE && type != PetType.ZOMBIE && type != PetType.WITHER_SKELETON
                && type != PetType.BLAZE && type != PetType.ENDERMAN;
            case COLD -> type != PetType.POLAR_BEAR;
        };
    }

    /** The current stage (0 = untrained) of {@code kind} for the pet type in {@code data}. */
    public static int stage(PetData data, PetType type, Kind kind) {
        // The clamp keeps the result a valid FACTOR index (0–3) whatever the stored counter holds.
        return Math.min(MAX_STAGE, data.counter("res:" + type.id + ":" + kind.id()));
    }

    /** How much damage against {@code kind} has been collected towards the next stage. */
    public static int progress(PetData data, PetType type, Kind kind) {
        // Integer division drops the tenths, so 29.9 collected damage reads as 29.
        return data.counter(PROGRESS + type.id + ":" + kind.id()) / 10;
    }

    /** Which kind {@code source} belongs to, or null for none. */
    static Kind classify(PetType type, DamageSource source) {
        // Drowning counts as WATER for types that can resist water, and as BREATH for all others.
        if (source.is(DamageTypes.DROWN)) return applies(type, Kind.WATER) ? Kind.WATER : Kind.BREATH;
        // A snowball hit on a type without water resistance falls through to the fire and freezing
        // checks.
        if (source.getDirectEntity() instanceof Snowball && applies(type, Kind.WATER)) return Kind.WATER;
        if (source.is(DamageTypeTags.IS_FIRE)) return Kind.FIRE;
        if (source.is(DamageTypeTags.IS_FREEZING)) return Kind.COLD;
        return null;
    }

    // ---- Combat --------------------------------------------------------------------------------------

    /** The incoming damage reduced by the stage of the matching {@link Kind}. */
    public static float modify(Entity pet, DamageSource source, float damage) {
        var active = PetManager.activeOf(pet);
        var owner = active == null ? null : active.ownerPlayer();
        if (owner == null) return damage;
        Kind kind = classify(active.type, source);
        // classify can return FIRE or COLD for a type they don't apply to, so this check is still
        // needed.
        if (kind == null || !applies(active.type, kind)) return damage;
        return damage * FACTOR[stage(PetManager.data(owner), active.type, kind)];
    }

    /** Training per hit (in tenths of unreduced damage) → eventually a stage. */
    public static void onDamaged(Entity pet, DamageSource source, float damage) {
        var active = PetManager.activeOf(pet);
        var owner = active == null ? null : active.ownerPlayer();
        if (owner == null || damage <= 0) return;
        if (!Perks.isActive(owner)) { return; }
        Kind kind = classify(active.type, source);
        if (kind == null || !applies(active.type, kind)) return;
        var data = PetManager.data(owner);
        int st = stage(data, active.type, kind);
        // At MAX_STAGE nothing is trained, which also keeps need() from indexing past NEED_HEALTH.
        if (st >= MAX_STAGE) return;
        String key = PROGRESS + active.type.id + ":" + kind.id();
        data.counters.remove("resp:" + active.type.id + ":" + kind.id());   // drop the old counter
        // Dividing by the stage factor turns the reduced hit back into its unreduced size, so
        // higher stages don't slow training. For example, 3.4 damage at stage 2 (factor 0.34)
        // counts as 10, stored as 100.
        int prog = data.counter(key) + Math.round(damage / FACTOR[st] * 10);
        // Both sides are in tenths. Progress beyond the threshold is not carried into the next
        // stage, because levelUp clears it.
        if (prog >= need(active.type, data.progress(active.type).lvl, st) * 10) {
            levelUp(owner, data, active.type, kind, st + 1);
        } else {
            data.counters.put(key, prog);
        }
    }

    /**
     * Stores the new stage, resets progress and notifies the owner. teach uses it for stage 1 as
     * well.
     */
    private static void levelUp(ServerPlayer owner, PetData data, PetType type, Kind kind, int newStage) {
        data.counters.put("res:" + type.id + ":" + kind.id(), newStage);
        data.counters.remove(PROGRESS + type.id + ":" + kind.id());
        PetManager.msg(owner, Component.translatable("msg.mcpets.resist.up",
            PetManager.petName(owner, type),
            Component.translatable("resist.mcpets." + kind.id()).withStyle(ChatFormatting.GOLD),
            newStage).withStyle(ChatFormatting.AQUA));
        // With a null player, the sound is heard by everyone nearby, the owner included.
        owner.level().playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.2f);
        PetAdvancements.award(owner, "training/resist");
        if (newStage >= MAX_STAGE) PetAdvancements.award(owner, "training/resist_master");
    }

    // ---- Items ---------------------------------------------------------------------------------------

    public static InteractionResult teach(ServerPlayer player, Mob target, ItemStack stack) {
        // Null, not FAIL, when the stack teaches no kind. Every other path returns a result.
        Kind kind = kindOf(stack);
        if (kind == null) return null;
        var active = PetManager.activeOf(target);
        if (active == null || !active.owner.equals(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("msg.mcpets.not_your_pet").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        var data = PetManager.data(player);
        Component resist = Component.translatable("resist.mcpets." + kind.id());
        if (!applies(active.type, kind)) {
            player.sendOverlayMessage(Component.translatable("msg.mcpets.resist.not_needed",
                PetManager.petName(player, active.type), resist).withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        // Items only grant stage 1. A pet that already has a stage keeps the item unspent.
        if (stage(data, active.type, kind) > 0) {
            player.sendOverlayMessage(Component.translatable("msg.mcpets.resist.known",
                PetManager.petName(player, active.type), resist).withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        if (!player.isCreative()) {
            // This is read before shrink, because a one-item stack is empty afterwards and no
            // longer counts as a potion.
            boolean bottle = stack.is(Items.POTION);
            stack.shrink(1);
            if (bottle) Perks.give(player, new ItemStack(Items.GLASS_BOTTLE));
        }
        levelUp(player, data, active.type, kind, 1);
        return InteractionResult.SUCCESS;
    }

    /** Which resistance kind {@code stack} can teach — or null when none. */
    private static Kind kindOf(ItemStack stack) {
        if (stack.is(Items.SPONGE)) return Kind.WATER;
        if (stack.is(Items.LEATHER_BOOTS)) return Kind.COLD;
        if (stack.is(Items.POTION)) {
            // A potion without contents teaches nothing.
            PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
            if (potion == null) return null;
            if (potion.is(Potions.FIRE_RESISTANCE) || potion.is(Potions.LONG_FIRE_RESISTANCE)) return Kind.FIRE;
            if (potion.is(Potions.WATER_BREATHING) || potion.is(Potions.LONG_WATER_BREATHING)) return Kind.BREATH;
        }
        return null;
    }
}
