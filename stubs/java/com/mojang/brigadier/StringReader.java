/*
 * Stand-in for the host's Brigadier library, holding only what the mod and the
 * server stand-in call.
 */
package com.mojang.brigadier;

/** A cursor over a typed line, used by argument types to read their text. */
public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space or the end of the line; the space is not consumed. */
    public String readToken() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads everything left on the line, spaces included. */
    public String readRest() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }
}
