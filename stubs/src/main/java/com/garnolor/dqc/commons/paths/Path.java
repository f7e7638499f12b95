// Stand-in for the host platform's resource path: "protocol:path" text; a path without a protocol is a "file" path.
package com.garnolor.dqc.commons.paths;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses "protocol:path" (also "protocol://path"); a prefix of one letter is a Windows drive, not a protocol.
 */
public class Path {

    /** Protocol of a path that names none. */
    public static final String FILE_PROTOCOL = "file";

    private static final Pattern PROTOCOL = Pattern.compile("([A-Za-z][A-Za-z0-9+.\\-]+):(.*)", Pattern.DOTALL);

    private final String text;
    private final String protocol;
    private final String path;

    public Path(String text) {
        this.text = text;
        Matcher m = PROTOCOL.matcher(text);
        if (m.matches()) {
            String rest = m.group(2);
            this.protocol = m.group(1);
            this.path = rest.startsWith("//") ? rest.substring(2) : rest;
        } else {
            this.protocol = FILE_PROTOCOL;
            this.path = text;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    /** The path without its protocol. */
    public String getPath() {
        return path;
    }

    /** Paths are equal when they have the same protocol (in any case) and the same path. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Path && ((Path) o).protocol.equalsIgnoreCase(protocol) && ((Path) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return protocol.toLowerCase(Locale.ROOT).hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
