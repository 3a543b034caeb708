// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage; {@code msgId} names its death message. */
public record DamageType(String msgId) {
}
