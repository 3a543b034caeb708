package de.norteno.pet;

import de.norteno.mixin.ItemEntityAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Sammel-Routine des Pet-Allays: holt freie Items im Radius um den Besitzer und bringt sie ihm.
 * Mit gesetztem Wunsch-Item sammelt er nur dieses. Ohne Ziel folgt er dem Besitzer über LIKED_PLAYER.
 *
 * <p>Nicht gesammelt werden Items, die ein anderer Online-Spieler geworfen hat, und Todes-Drops
 * anderer Spieler.
 */
public final class AllayCollect {

    private AllayCollect() {}

    /**
     * Identity maps keyed by the Allay instance; entries are removed in deliver, pickUp and
     * release.
     */
    private static final java.util.Map<net.minecraft.world.entity.Mob, ItemStack> CARRY = new java.util.IdentityHashMap<>();
    /**
     * One target per Allay; the scan skips items already in this map, so two Allays never chase
     * the same item.
     */
    private static final java.util.Map<net.minecraft.world.entity.Mob, ItemEntity> TARGET = new java.util.IdentityHashMap<>();
    /** Allays, die gerade ein vom Besitzer selbst geworfenes Item tragen — zählt beim Abliefern nicht als Geschenk. */
    private static final java.util.Set<net.minecraft.world.entity.Mob> SELF = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Tag-Präfix für Todes-Drops; angehängt wird die UUID des gestorbenen Spielers. */
    private static final String DEATH_TAG = "mcpets_death_drop_";
    /** Obergrenze der pro Spieler und Minute gezählten Items. */
    static final int PER_MINUTE = 64;

    /** Sammelradius und Tempo-Bonus wachsen mit der Perk-Stufe (gedeckelt bei 125). */
    static double radius(int perkLevel) { return 5.0 + 0.1 * Math.min(Perks.MAX_PERK, Math.max(0, perkLevel)); }
    /**
     * Perk level is clamped to 0..125: level 0 gives radius 5.0 and bonus 0; level 50 gives 10.0
     * and 0.25; level 125 gives 17.5 and 0.625.
     */
    static double speedBonus(int perkLevel) { return 0.005 * Math.min(Perks.MAX_PERK, Math.max(0, perkLevel)); }

    /**
     * Level 0 gives 1.6, level 125 gives 1.6 × 1.625 = 2.6.
     */
    private static float speed(int perkLevel) { return (float) (1.6 * (1.0 + speedBonus(perkLevel))); }

    /** Pro Spieler: Beginn des Zählfensters (Spielzeit) und bisher gezählte Items. */
    private static final Map<UUID, long[]> WINDOW = new HashMap<>();

    /** Test-Zugang: legt ein Item in den Trage-Slot des Allays. */
    public static void carryForTest(net.minecraft.world.entity.Mob allay, ItemStack stack) {
        CARRY.put(allay, stack);
    }

    /** Test-Zugang zu {@link #budget}. */
    public static int budgetForTest(ServerPlayer owner, int amount) { return budget(owner, amount); }

    /** Wie viele der Items im aktuellen 1200-Tick-Fenster noch zählen (höchstens PER_MINUTE pro Fenster). */
    static int budget(ServerPlayer owner, int amount) {
        // The window starts at the first call and is fixed, not sliding: it resets only after a
        // full 1200 ticks.
        long now = owner.level().getGameTime();
        long[] w = WINDOW.computeIfAbsent(owner.getUUID(), k -> new long[]{now, 0L});
        if (now - w[0] >= 1200L) { w[0] = now; w[1] = 0L; }
        // Example: 50 already counted, 30 arrive, so 14 count and a further call counts 0.
        // Negative amounts count 0, and w[1] never exceeds PER_MINUTE.
        int counted = (int) Math.max(0, Math.min((long) amount, (long) PER_MINUTE - w[1]));
        w[1] += counted;
        return counted;
    }

    private static void deliver(Allay allay, ServerPlayer owner, ItemStack stack) {
        // Removed before showHand so the hand switches to the wished item or to empty.
        CARRY.remove(allay);
        showHand(allay, liked(owner));
        // Marked as the owner's throw, so a later pickup of this stack by the Allay counts as SELF
        // and not as a gift.
        drop(owner.level(), owner, stack).setThrower(owner);
        allay.level().playSound(null, allay.blockPosition(), SoundEvents.ALLAY_THROW, SoundSource.NEUTRAL, 0.8f, 1f);
        /* Nur fremd aufgesammelte Items zählen als Geschenk. */
        if (!SELF.remove(allay) && Perks.isActive(owner)) {
            int counted = budget(owner, stack.getCount());
            if (counted > 0) PetGates.event(owner, "allay_pull", counted);
            Perks.giftWithCooldown(owner, "allay", 0.25f, 200);
        }
    }

    /**
     * Rechtsklick des Besitzers: mit leerer Hand gibt der Allay das Wunsch-Item zurück, sonst wird
     * ein unverändertes Item aus der Hand zum neuen Wunsch.
     */
    public static InteractionResult interact(ServerPlayer p, Allay allay, InteractionHand hand) {
        // Only the owner's main-hand click is handled, so the off-hand event for the same click is
        // refused.
        if (hand != InteractionHand.MAIN_HAND || PetManager.ownerOf(allay) != p) return refuse(p);
        var pr = PetManager.data(p).pets.get(PetType.ALLAY.id);
        if (pr == null) return refuse(p);
        ItemStack held = p.getMainHandItem(); Item liked = liked(p);
        /* Leere Hand: Wunsch löschen und das Item zurückgeben. */
        if (held.isEmpty()) {
            if (liked == null) return refuse(p);
            // An empty string means no wish; liked() returns null for it.
            pr.liked = "";
            // Returns the single item taken when the wish was set.
            Perks.give(p, new ItemStack(liked));
            showHand(allay, null);
            allay.level().playSound(null, allay.blockPosition(), SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.NEUTRAL, 1f, 1f);
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("msg.mcpets.allay_liked_cleared"));
            return resync(p, net.minecraft.world.InteractionResult.SUCCESS);
        }
        /* Nur ein Wunsch zugleich. */
        if (liked != null) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("msg.mcpets.allay_liked_busy",
                    new net.minecraft.world.item.ItemStack(liked).getHoverName()).withStyle(net.minecraft.ChatFormatting.YELLOW));
            return refuse(p);
        }
        /* Nur Items ohne geänderte Komponenten (z. B. verzaubert oder umbenannt) werden zum Wunsch. */
        if (!held.getComponentsPatch().isEmpty()) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("msg.mcpets.allay_liked_plain")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return refuse(p); }
        // Stored as a registry id; liked() parses it back, and an unknown or malformed id behaves
        // like no wish.
        pr.liked = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        ItemStack one = held.copyWithCount(1);
        // Players with infinite materials keep the item.
        if (!p.hasInfiniteMaterials()) held.shrink(1);
        // Drops the current target at once so the next scan looks only for the new wish.
        TARGET.remove(allay);
        showHand(allay, one.getItem());
        allay.level().playSound(null, allay.blockPosition(), SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.NEUTRAL, 1f, 1f);
        p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("msg.mcpets.allay_liked_set", one.getHoverName()));
        return resync(p, net.minecraft.world.InteractionResult.SUCCESS);
    }

    /** Inventar an den Client synchronisieren und das Ergebnis zurückgeben. */
    private static net.minecraft.world.InteractionResult refuse(ServerPlayer p) {
        return resync(p, net.minecraft.world.InteractionResult.FAIL);
    }
    private static net.minecraft.world.InteractionResult resync(ServerPlayer p, net.minecraft.world.InteractionResult r) {
        // Resyncs the client inventory, which may show a change the server did not make.
        p.containerMenu.sendAllDataToRemote(); return r; }

    static Item liked(ServerPlayer owner) {
        var pr = PetManager.data(owner).pets.get(PetType.ALLAY.id);
        if (pr == null || pr.liked.isEmpty()) return null;
        // tryParse returns null for a malformed id instead of throwing.
        var id = net.minecraft.resources.Identifier.tryParse(pr.liked);
        return id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    private static ItemEntity drop(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity at, ItemStack stack) {
        var it = new ItemEntity(level, at.getX(), at.getY() + 0.3, at.getZ(), stack);
        // The owner can pick it up at once; the Allay's scan skips it, because it lies within 2.5
        // blocks of the owner.
        it.setNoPickUpDelay();
        level.addFreshEntity(it);
        return it;
    }

    static void tick(Allay allay, ServerPlayer owner, int perkLevel) {
        Brain<Allay> brain = allay.getBrain();
        Item liked = liked(owner);
        /* Wunsch-Item bzw. getragenes Item in der Hand zeigen. */
        showHand(allay, liked);
        ItemStack carried = CARRY.get(allay);
        // While carrying, the Allay heads back to the owner and delivers within 2.5 blocks (6.25 =
        // 2.5²).
        if (carried != null) {
            /* Zurück zum Spieler — ohne LIKED_PLAYER. */
            brain.eraseMemory(MemoryModuleType.LIKED_PLAYER);
            brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new net.minecraft.world.entity.ai.behavior.EntityTracker(owner, true), speed(perkLevel), 1));
            if (allay.distanceToSqr(owner) < 6.25) deliver(allay, owner, carried);
            return;
        }
        /* Ziel hält, solange es lebt, nah ist und zum Wunsch passt. */
        ItemEntity target = TARGET.get(allay);
        // A target is kept up to 1.5 × radius² away: at radius 5, 37.5, about 6.1 blocks. The
        // slack keeps edge items from being dropped and rescanned at once.
        if (target == null || !target.isAlive() || target.distanceToSqr(owner) > radius(perkLevel) * radius(perkLevel) * 1.5
                || (liked != null && !target.getItem().is(liked))) {
            TARGET.remove(allay); target = null;
        }
        // The entity query runs only every 10 ticks; in between an Allay without a target just
        // follows the owner.
        if (target == null && allay.tickCount % 10 == 0) {
            double r = radius(perkLevel);
            // The box is cut to a sphere by the distance check. Items within 2.5 blocks of the
            // owner are left for the owner to pick up.
            List<ItemEntity> all = owner.level().getEntitiesOfClass(ItemEntity.class,
                    owner.getBoundingBox().inflate(r),
                    it -> it.isAlive() && !it.hasPickUpDelay() && it.distanceToSqr(owner) > 6.25
                            && it.distanceToSqr(owner) <= r * r
                            && !TARGET.containsValue(it)
                            && !thrownByOther(it, owner)
                            && !deathDropOfOther(it, owner)
                            && (liked == null || it.getItem().is(liked)));
            // The nearest item to the Allay wins, not the nearest to the owner.
            target = all.stream().min(java.util.Comparator.comparingDouble(it -> it.distanceToSqr(allay))).orElse(null);
            if (target != null) TARGET.put(allay, target);
        }
        if (target == null) { brain.setMemory(MemoryModuleType.LIKED_PLAYER, owner.getUUID()); return; }
        brain.eraseMemory(MemoryModuleType.LIKED_PLAYER);
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new net.minecraft.world.entity.ai.behavior.EntityTracker(target, false), speed(perkLevel), 0));
        // Pickup happens within 1.5 blocks (2.25 = 1.5²).
        if (allay.distanceToSqr(target) < 2.25) pickUp(allay, target, owner);
    }

    /** Markiert frisch gespawnte Items am Körper des Gestorbenen als dessen Todes-Drops. */
    public static void markDeathDrops(ServerPlayer dead) {
        // tickCount == 0 matches only items spawned this tick, so this must be called in the same
        // tick the death drops spawn.
        for (ItemEntity it : dead.level().getEntitiesOfClass(ItemEntity.class,
                dead.getBoundingBox().inflate(1.0), e -> e.tickCount == 0)) {
            it.addTag(DEATH_TAG + dead.getUUID());
        }
    }

    static boolean deathDropOfOther(ItemEntity item, ServerPlayer owner) {
        for (String t : item.entityTags())
            if (t.startsWith(DEATH_TAG) && !t.equals(DEATH_TAG + owner.getUUID())) return true;
        return false;
    }

    /** Test-Zugang zu {@link #deathDropOfOther}. */
    public static boolean deathDropOfOtherForTest(ItemEntity item, ServerPlayer owner) {
        return deathDropOfOther(item, owner);
    }

    private static boolean thrownByOther(ItemEntity item, ServerPlayer owner) {
        var thrower = ((ItemEntityAccess) item).mcpets$thrower();
        // Items from a thrower who is now offline count as free.
        return thrower != null && !thrower.getUUID().equals(owner.getUUID())
                /* nur wenn der Werfer ein Spieler ist, der gerade online ist */
                && owner.level().getServer().getPlayerList().getPlayer(thrower.getUUID()) != null;
    }

    private static void showHand(Allay allay, Item liked) {
        ItemStack want = liked != null ? new ItemStack(liked) : CARRY.getOrDefault(allay, ItemStack.EMPTY);
        ItemStack has = allay.getMainHandItem();
        // The hand is replaced only when the item or its emptiness differs; the count is ignored,
        // so a stack is not rebuilt every tick.
        if (!net.minecraft.world.item.ItemStack.isSameItem(has, want) || has.isEmpty() != want.isEmpty())
            allay.setItemInHand(InteractionHand.MAIN_HAND, want.copy());
    }

    private static void pickUp(Allay allay, ItemEntity item, ServerPlayer owner) {
        var thrower = ((ItemEntityAccess) item).mcpets$thrower();
        // The SELF flag is set anew on each pickup, so a stale flag from an earlier carry never
        // affects delivery.
        if (thrower != null && thrower.getUUID().equals(owner.getUUID())) SELF.add(allay);
        else SELF.remove(allay);
        // Copied before discard, so the carried stack does not depend on the removed entity.
        ItemStack stack = item.getItem().copy();
        item.discard();
        TARGET.remove(allay);
        CARRY.put(allay, stack);
        showHand(allay, liked(owner));
        allay.level().playSound(null, allay.blockPosition(), SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.NEUTRAL, 0.8f, 1f);
    }

    /** True while the Allay chases an item or carries one back to its owner. */
    static boolean fetching(Allay allay) {
        return TARGET.containsKey(allay) || CARRY.containsKey(allay);
    }

    /** Vergisst Ziel und Zustand des Allays; ein getragenes Item geht an den Besitzer oder wird fallen gelassen. */
    static void release(net.minecraft.world.entity.Mob mob, ServerPlayer owner) {
        TARGET.remove(mob);
        SELF.remove(mob);
        ItemStack stack = CARRY.remove(mob);
        if (stack == null || stack.isEmpty()) return;
        mob.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (owner != null && !owner.isRemoved()) {
            // With a full inventory the stack drops at the owner's feet, marked as the owner's
            // throw.
            if (!owner.getInventory().add(stack))
                drop(owner.level(), owner, stack).setThrower(owner);
        } else if (mob.level() instanceof net.minecraft.server.level.ServerLevel level) {
            drop(level, mob, stack);
        }
    }
}
