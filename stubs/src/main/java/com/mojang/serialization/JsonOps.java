// Stand-in for DataFixerUpper serialization (not served here): only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Codecs here encode to and decode from gson's JsonElement. */
public final class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {
	}
}
