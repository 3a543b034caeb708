// Stand-in for DataFixerUpper serialization (not served here): only the members this mod calls.
package com.mojang.serialization;

/** The format a codec writes to; only {@link JsonOps} exists here. */
public interface DynamicOps<T> {
}
