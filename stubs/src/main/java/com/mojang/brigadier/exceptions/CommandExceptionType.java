// Stand-in for Brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
