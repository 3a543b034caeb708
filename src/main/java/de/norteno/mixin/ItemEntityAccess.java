/*
 * Lets code that casts an ItemEntity to this interface read its private thrower field, a reference
 * to the entity that threw it.
 */
package de.norteno.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemEntity.class)
public interface ItemEntityAccess {

    @Accessor("thrower")
    EntityReference<Entity> mcpets$thrower();
}
