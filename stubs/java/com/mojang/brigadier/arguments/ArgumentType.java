/*
 * Stand-in for the host's Brigadier library, holding only what the mod and the
 * server stand-in call.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument's value from the line, starting at the reader's cursor. */
public interface ArgumentType<T> {
    /**
     * Reads the value and leaves the cursor just after it. {@code name} is the argument's
     * name, used in error messages.
     */
    T parse(StringReader reader, String name) throws CommandSyntaxException;
}
