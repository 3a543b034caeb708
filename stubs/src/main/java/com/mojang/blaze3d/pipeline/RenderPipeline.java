// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

/** A named drawing pipeline; nothing is drawn here. */
public record RenderPipeline(String name) {
}
