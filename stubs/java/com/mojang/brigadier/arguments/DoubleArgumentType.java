/*
 * Stand-in for the host's Brigadier library, holding only what the mod and the
 * server stand-in call.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.regex.Pattern;

/** A decimal number within inclusive bounds, such as {@code -12.5}. */
public final class DoubleArgumentType implements ArgumentType<Double> {
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader, String name) throws CommandSyntaxException {
        String token = reader.readToken();
        // The whole token up to the next space must match, and a leading + is accepted; Brigadier
        // instead reads only digits, '.' and '-', and leaves any other character for the caller.
        if (!NUMBER.matcher(token).matches()) {
            throw new CommandSyntaxException("Expected a number for " + name + ", found '" + token + "'");
        }
        double value = Double.parseDouble(token);
        if (value < minimum) {
            throw new CommandSyntaxException(name + " must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            throw new CommandSyntaxException(name + " must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
