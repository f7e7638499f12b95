// Stand-in for the host platform's path element escaper: makes any id one URL path element and back.
package com.garnolor.dqc.web.console;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class PathElementEscaper {
    private static final String HEX = "0123456789ABCDEF";

    private PathElementEscaper() {
    }

    /** Percent-encodes (UTF-8) every character but letters, digits and "-_.~", so '/' cannot split the element. */
    public static String escapeElement(String element) {
        StringBuilder sb = new StringBuilder();
        for (byte b : element.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
            }
        }
        return sb.toString();
    }

    /** Reverses {@link #escapeElement}; a '%' not followed by two hex digits is kept. */
    public static String unescapeElement(String element) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = element.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%' && i + 2 < bytes.length && hex(bytes[i + 1]) >= 0 && hex(bytes[i + 2]) >= 0) {
                out.write(hex(bytes[i + 1]) * 16 + hex(bytes[i + 2]));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        return Character.digit((char) b, 16);
    }
}
