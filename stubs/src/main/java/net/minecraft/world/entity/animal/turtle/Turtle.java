// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.turtle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Turtle extends Animal {
	public Turtle(EntityType<? extends Turtle> type, Level level) {
		super(type, level);
		this.moveControl = new TurtleMoveControl(this);
	}

	static class TurtleMoveControl extends MoveControl<Turtle> {
		TurtleMoveControl(Turtle turtle) {
			super(turtle);
		}

		private void updateSpeed() {
		}
	}
}
