// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements;

/** Whether one criterion of an advancement is done. */
public class CriterionProgress {
	private boolean done;

	public boolean isDone() {
		return done;
	}

	public void grant() {
		done = true;
	}

	public void revoke() {
		done = false;
	}
}
