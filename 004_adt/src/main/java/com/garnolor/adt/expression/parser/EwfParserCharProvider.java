/*
 * Reads the input one character at a time and records which positions hold an active escape
 * character. Contexts use it to read single characters or fixed-length sequences, step back, and
 * ask whether the character just read was an escape.
 */
package com.garnolor.adt.expression.parser;

import java.util.HashSet;
import java.util.Set;

public class EwfParserCharProvider {

    private StringBuilder sb;
    /**
     * Holds positions of escape characters that are not themselves escaped: for three backslashes
     * in a row, positions 0 and 2 are stored and 1 is not.
     */
    private Set<Integer> escapeSet = new HashSet<>();
    int index = 0;
    int size = 0;

    public EwfParserCharProvider(final String input, final char escapeChar) {
        // A null input is treated as empty, so hasNext() is false at once.
        final String finalText = input != null ? input : "";
        sb = new StringBuilder(finalText);
        index = 0;
        size = finalText.length();
        initializeEscapeSet(finalText, escapeChar);
    }

    private void initializeEscapeSet(final String input, final int escapeChar) {
        if (input == null) {
            return;
        }
        boolean escaped = false;
        final char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];
            if (c == escapeChar && !escaped) {
                escapeSet.add(i);
                escaped = true;
            } else {
                escaped = false;
            }
        }
    }

    public int next() {
        if (index < size) {
            // The char is widened to int, so the -1 end marker cannot collide with a real
            // character.
            return sb.charAt(index++);
        }
        return -1;
    }

    public boolean hasNext() {
        return index < size;
    }

    public String next(final int len) {
        // Returns null and consumes nothing when fewer than len characters remain, e.g. len 3 at
        // index 5 of a 7-character input.
        if (index + len <= size) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                sb.append((char) next());
            }
            return sb.toString();
        }
        return null;
    }

    public boolean lastWasEscape() {
        // Checks index - 1, the character most recently read, against the recorded escape
        // positions.
        return escapeSet.contains(index - 1);
    }

    public int lastChar() {
        if (index > 0) {
            return sb.charAt(index - 1);
        }
        return -1;
    }

    public void unread(final int len) {
        index -= len;
        // Clamped at 0, so unreading more than was read leaves the reader at the start.
        index = Math.max(index, 0);
    }

    public int getIndex() {
        return index;
    }
}
