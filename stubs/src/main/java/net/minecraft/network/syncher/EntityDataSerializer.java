// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

/** The kind of a synched value; here only a marker, values stay in the entity's map. */
public interface EntityDataSerializer<T> {
	default EntityDataAccessor<T> createAccessor(int id) {
		return new EntityDataAccessor<>(id, this);
	}
}
