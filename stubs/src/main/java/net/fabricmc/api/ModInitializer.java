// Stand-in for Fabric Loader (not served here): only the members this mod calls.
package net.fabricmc.api;

/** A mod's "main" entrypoint. */
@FunctionalInterface
public interface ModInitializer {
	void onInitialize();
}
