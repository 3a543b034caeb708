// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier;

/** Text of a command error; Minecraft's Component is one. */
public interface Message {
	String getString();
}
