// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.math;

/** A rotation as a unit quaternion. */
public record Quaternion(float x, float y, float z, float w) {
}
