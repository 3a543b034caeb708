// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import de.norteno.mixin.GuardianAccess;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Guardian extends Monster implements GuardianAccess {
	private int activeAttackTarget;

	public Guardian(EntityType<? extends Guardian> type, Level level) {
		super(type, level);
	}

	public int getAttackDuration() {
		return 80;
	}

	/**
	 * Only a field here; Minecraft stores the beam target in synced entity data.
	 */
	void setActiveAttackTarget(int entityId) {
		this.activeAttackTarget = entityId;
	}

	@Override
	public void mcpets$setBeamTarget(int entityId) {
		setActiveAttackTarget(entityId);
	}
}
