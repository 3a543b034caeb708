// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.input;

/** A mouse button press or release at a point of the scaled GUI. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}
