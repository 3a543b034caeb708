// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.tag.convention.v2.ConventionalEntityTypeTags;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.turtle.Turtle;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.raid.Raider;

/**
 * The vanilla entity types, registered in {@link BuiltInRegistries#ENTITY_TYPE}. Kinds without a class of their
 * own here are built from their closest base (a bee is an {@link Animal}, a wolf a {@link TamableAnimal}, ...).
 */
public class EntityTypes {
	/**
	 * No type calls eyeHeight here, so every eye sits at 0.85 of the height (a villager's at 1.95
	 * × 0.85 = 1.6575), while Minecraft gives several types their own, the villager's being 1.62.
	 */
	public static final EntityType<Allay> ALLAY = register("allay", EntityType.Builder.of(Allay::new, MobCategory.CREATURE).sized(0.35f, 0.6f));
	/**
	 * WATER_CREATURE here, whereas Minecraft puts axolotls in their own AXOLOTLS category.
	 */
	public static final EntityType<Axolotl> AXOLOTL = register("axolotl", EntityType.Builder.of(Axolotl::new, MobCategory.WATER_CREATURE).sized(0.75f, 0.42f));
	public static final EntityType<Animal> BEE = register("bee", EntityType.Builder.of(Animal::new, MobCategory.CREATURE).sized(0.7f, 0.6f));
	public static final EntityType<Monster> BLAZE = register("blaze", EntityType.Builder.of(Monster::new, MobCategory.MONSTER).sized(0.6f, 1.8f).fireImmune());
	public static final EntityType<TamableAnimal> CAT = register("cat", EntityType.Builder.of(TamableAnimal::new, MobCategory.CREATURE).sized(0.6f, 0.7f));
	public static final EntityType<Chicken> CHICKEN = register("chicken", EntityType.Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4f, 0.7f));
	public static final EntityType<Dolphin> DOLPHIN = register("dolphin", EntityType.Builder.of(Dolphin::new, MobCategory.WATER_CREATURE).sized(0.9f, 0.6f));
	public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian", EntityType.Builder.of(ElderGuardian::new, MobCategory.MONSTER).sized(1.9975f, 1.9975f));
	public static final EntityType<EnderMan> ENDERMAN = register("enderman", EntityType.Builder.of(EnderMan::new, MobCategory.MONSTER).sized(0.6f, 2.9f));
	public static final EntityType<Monster> ENDERMITE = register("endermite", EntityType.Builder.of(Monster::new, MobCategory.MONSTER).sized(0.4f, 0.3f));
	public static final EntityType<Monster> ENDER_DRAGON = register("ender_dragon", EntityType.Builder.of(Monster::new, MobCategory.MONSTER).sized(16f, 8f).fireImmune());
	public static final EntityType<Ghast> GHAST = register("ghast", EntityType.Builder.of(Ghast::new, MobCategory.MONSTER).sized(4f, 4f).fireImmune());
	public static final EntityType<MushroomCow> MOOSHROOM = register("mooshroom", EntityType.Builder.of(MushroomCow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
	public static final EntityType<Panda> PANDA = register("panda", EntityType.Builder.of(Panda::new, MobCategory.CREATURE).sized(1.3f, 1.25f));
	public static final EntityType<Parrot> PARROT = register("parrot", EntityType.Builder.of(Parrot::new, MobCategory.CREATURE).sized(0.5f, 0.9f));
	public static final EntityType<PiglinBrute> PIGLIN_BRUTE = register("piglin_brute", EntityType.Builder.of(PiglinBrute::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
	public static final EntityType<Raider> PILLAGER = register("pillager", EntityType.Builder.<Raider>of((t, l) -> new Raider(t, l) {
	}, MobCategory.MONSTER).sized(0.6f, 1.95f));
	public static final EntityType<PolarBear> POLAR_BEAR = register("polar_bear", EntityType.Builder.of(PolarBear::new, MobCategory.CREATURE).sized(1.4f, 1.4f));
	/**
	 * WATER_CREATURE here, whereas Minecraft counts pufferfish as WATER_AMBIENT.
	 */
	public static final EntityType<Pufferfish> PUFFERFISH = register("pufferfish", EntityType.Builder.of(Pufferfish::new, MobCategory.WATER_CREATURE).sized(0.7f, 0.7f));
	public static final EntityType<Rabbit> RABBIT = register("rabbit", EntityType.Builder.of(Rabbit::new, MobCategory.CREATURE).sized(0.4f, 0.5f));
	public static final EntityType<Monster> SILVERFISH = register("silverfish", EntityType.Builder.of(Monster::new, MobCategory.MONSTER).sized(0.4f, 0.3f));
	public static final EntityType<Slime> SLIME = register("slime", EntityType.Builder.of(Slime::new, MobCategory.MONSTER).sized(0.52f, 0.52f));
	public static final EntityType<Turtle> TURTLE = register("turtle", EntityType.Builder.of(Turtle::new, MobCategory.CREATURE).sized(1.2f, 0.4f));
	public static final EntityType<Villager> VILLAGER = register("villager", EntityType.Builder.of(Villager::new, MobCategory.MISC).sized(0.6f, 1.95f));
	public static final EntityType<Warden> WARDEN = register("warden", EntityType.Builder.of(Warden::new, MobCategory.MONSTER).sized(0.9f, 2.9f).fireImmune());
	public static final EntityType<WitherBoss> WITHER = register("wither", EntityType.Builder.of(WitherBoss::new, MobCategory.MONSTER).sized(0.9f, 3.5f).fireImmune());
	public static final EntityType<Monster> WITHER_SKELETON = register("wither_skeleton", EntityType.Builder.of(Monster::new, MobCategory.MONSTER).sized(0.7f, 2.4f).fireImmune());
	public static final EntityType<TamableAnimal> WOLF = register("wolf", EntityType.Builder.of(TamableAnimal::new, MobCategory.CREATURE).sized(0.6f, 0.85f));
	public static final EntityType<Zombie> ZOMBIE = register("zombie", EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
	public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", EntityType.Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125f, 0.3125f));
	public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
	/** Players are made by the server, never by their type. */
	public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", EntityType.Builder.<net.minecraft.world.entity.player.Player>of((type, level) -> null, MobCategory.MISC).sized(0.6f, 1.8f));

	static {
		// Tags are filled in code here with only these members, unlike Minecraft, which loads them
		// from data packs, so any type not listed answers false to these tags.
		BuiltInRegistries.ENTITY_TYPE.tag(EntityTypeTags.UNDEAD, ZOMBIE, WITHER, WITHER_SKELETON);
		BuiltInRegistries.ENTITY_TYPE.tag(ConventionalEntityTypeTags.BOSSES, ENDER_DRAGON, WITHER);
	}

	private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
	}
}
