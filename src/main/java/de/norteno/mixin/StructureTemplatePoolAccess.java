/*
 * Exposes the template pool's private templates list through a generated Mixin accessor, so other
 * code can reach the pool's element list directly.
 */
package de.norteno.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplatePool.class)
public interface StructureTemplatePoolAccess {
    @Accessor("templates")
    ObjectArrayList<StructurePoolElement> mcpets$templates();
}
