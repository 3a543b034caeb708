// Stand-in for Fabric Loader (not served here): only the members this mod calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod's fabric.mod.json says about it. */
public interface ModMetadata {
	Version getVersion();
}
