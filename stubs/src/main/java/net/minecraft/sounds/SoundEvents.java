// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla sounds the mod plays, registered in BuiltInRegistries.SOUND_EVENT. */
public final class SoundEvents {
	private SoundEvents() {}

	/**
	 * Only the sounds declared in this class are registered here, while Minecraft's SoundEvents
	 * registers every vanilla sound.
	 */
	public static final SoundEvent ALLAY_ITEM_GIVEN = register("entity.allay.item_given");
	public static final SoundEvent ALLAY_ITEM_TAKEN = register("entity.allay.item_taken");
	public static final SoundEvent ALLAY_THROW = register("entity.allay.item_thrown");
	public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
	public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block.resonate");
	public static final SoundEvent ANVIL_USE = register("block.anvil.use");
	public static final SoundEvent AXOLOTL_HURT = register("entity.axolotl.hurt");
	public static final SoundEvent BLAZE_SHOOT = register("entity.blaze.shoot");
	public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
	public static final SoundEvent DOLPHIN_PLAY = register("entity.dolphin.play");
	public static final SoundEvent ELDER_GUARDIAN_HURT = register("entity.elder_guardian.hurt");
	public static final SoundEvent ENCHANTMENT_TABLE_USE = register("block.enchantment_table.use");
	public static final SoundEvent ENDERMAN_TELEPORT = register("entity.enderman.teleport");
	public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
	public static final SoundEvent FOX_AGGRO = register("entity.fox.aggro");
	public static final SoundEvent IRON_DOOR_OPEN = register("block.iron_door.open");
	public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
	public static final SoundEvent PANDA_BITE = register("entity.panda.bite");
	public static final SoundEvent PARROT_AMBIENT = register("entity.parrot.ambient");
	public static final SoundEvent PARROT_IMITATE_ZOMBIE = register("entity.parrot.imitate.zombie");
	public static final SoundEvent PLAYER_DEATH = register("entity.player.death");
	public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
	public static final SoundEvent PUFFER_FISH_BLOW_UP = register("entity.puffer_fish.blow_up");
	public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");
	public static final SoundEvent VILLAGER_AMBIENT = register("entity.villager.ambient");
	public static final SoundEvent VILLAGER_NO = register("entity.villager.no");
	public static final SoundEvent VILLAGER_WORK_CARTOGRAPHER = register("entity.villager.work_cartographer");
	public static final SoundEvent VILLAGER_YES = register("entity.villager.yes");
	public static final SoundEvent WARDEN_SONIC_BOOM = register("entity.warden.sonic_boom");

	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("block.note_block.bell");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("block.note_block.chime");
	public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");

	private static SoundEvent register(String id) {
		return registerForHolder(id).value();
	}

	private static Holder.Reference<SoundEvent> registerForHolder(String id) {
		Identifier location = Identifier.withDefaultNamespace(id);
		return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, location, new SoundEvent(location));
	}
}
