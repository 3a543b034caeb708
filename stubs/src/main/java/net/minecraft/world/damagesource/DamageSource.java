// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** A damage type with the entity that caused the damage and the one that dealt it directly. */
public class DamageSource {
	private final Holder<DamageType> type;
	private final Entity causingEntity;
	private final Entity directEntity;

	public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
		this.type = type;
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
	}

	public DamageSource(Holder<DamageType> type, Entity entity) {
		this(type, entity, entity);
	}

	public DamageSource(Holder<DamageType> type) {
		this(type, null, null);
	}

	public DamageType type() {
		return type.value();
	}

	public String getMsgId() {
		return type.value().msgId();
	}

	/** The entity that caused the damage (the shooter of an arrow, say). */
	public Entity getEntity() {
		return causingEntity;
	}

	/** The entity that dealt the damage (the arrow itself, say). */
	public Entity getDirectEntity() {
		return directEntity;
	}

	public boolean is(TagKey<DamageType> tag) {
		return DamageTypes.tags(type).contains(tag);
	}

	public boolean is(ResourceKey<DamageType> key) {
		return DamageTypes.holder(key) == type;
	}

	public Component getLocalizedDeathMessage(LivingEntity victim) {
		String id = "death.attack." + getMsgId();
		if (causingEntity == null && directEntity == null) return Component.translatable(id, victim.getDisplayName());
		Entity by = causingEntity != null ? causingEntity : directEntity;
		return Component.translatable(id + ".player", victim.getDisplayName(), by.getDisplayName());
	}

	@Override
	public String toString() {
		return "DamageSource (" + getMsgId() + ")";
	}
}
