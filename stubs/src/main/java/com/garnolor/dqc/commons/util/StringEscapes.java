// Stand-in for the host platform's escape handling: turns backslash escapes (newline, tab, unicode...) into characters.
package com.garnolor.dqc.commons.util;

public final class StringEscapes {

    /** A malformed escape sequence. */
    public static class EscapingException extends Exception {
        private static final long serialVersionUID = 1L;

        public EscapingException(String message) {
            super(message);
        }
    }

    private StringEscapes() {
    }

    /** Replaces \n \r \t \b \f \0 \\ \" \' and \\uXXXX by their characters; null gives null. */
    public static String unescape(String s) throws EscapingException {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (++i >= s.length()) {
                throw new EscapingException("unfinished escape sequence at the end of '" + s + "'");
            }
            char e = s.charAt(i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case '0': sb.append('\0'); break;
                case '\\': sb.append('\\'); break;
                case '"': sb.append('"'); break;
                case '\'': sb.append('\''); break;
                case 'u':
                    if (i + 4 >= s.length()) {
                        throw new EscapingException("incomplete \\u escape in '" + s + "'");
                    }
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    } catch (NumberFormatException ex) {
                        throw new EscapingException("invalid \\u escape in '" + s + "'");
                    }
                    i += 4;
                    break;
                default:
                    throw new EscapingException("unknown escape sequence '\\" + e + "' in '" + s + "'");
            }
        }
        return sb.toString();
    }
}
