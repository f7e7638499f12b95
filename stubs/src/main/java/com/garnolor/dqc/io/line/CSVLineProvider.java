// Stand-in for the host platform's CSV line provider: splits a character stream into records, honouring string qualifiers.
package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * A record ends at a line separator (either of the two given) that is not inside a qualified
 * string. Inside a qualified string the escape sequence followed by the qualifier (or by itself)
 * stands for that text; a doubled qualifier stands for one qualifier. A record longer than the
 * maximum read length is read to its end, cut to that length and marked
 * {@link ParsedLine#STATUS_TOO_LONG}.
 */
public class CSVLineProvider implements ILineProvider {
    private final int maxReadLength;
    private final String lineSeparator;
    private final String alternativeLineSeparator;
    private final String stringQualifier;
    private final String stringQualifierEscape;

    private InputStream stream;
    private PushbackReader reader;
    private boolean closeStream;

    public CSVLineProvider(int maxReadLength, String lineSeparator, String alternativeLineSeparator,
            String stringQualifier, String stringQualifierEscape) {
        this.maxReadLength = maxReadLength;
        this.lineSeparator = emptyToNull(lineSeparator);
        this.alternativeLineSeparator = emptyToNull(alternativeLineSeparator);
        this.stringQualifier = emptyToNull(stringQualifier);
        this.stringQualifierEscape = emptyToNull(stringQualifierEscape);
        if (this.lineSeparator == null && this.alternativeLineSeparator == null) {
            throw new IllegalArgumentException("A line separator is required.");
        }
    }

    @Override
    public void open(InputStream is, String encoding, boolean closeStream) throws IOException {
        this.stream = is;
        this.closeStream = closeStream;
        Reader r = encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
        this.reader = new PushbackReader(r, 1024);
    }

    @Override
    public ParsedLine readLine() throws IOException {
        if (reader == null) {
            throw new IOException("The line provider is not open.");
        }
        StringBuilder sb = new StringBuilder();
        boolean tooLong = false;
        boolean quoted = false;
        boolean any = false;
        for (;;) {
            int c = reader.read();
            if (c < 0) {
                if (!any) {
                    return null;
                }
                break;
            }
            any = true;
            reader.unread(c);
            if (quoted) {
                if (at(stringQualifierEscape, c) && !stringQualifierEscape.equals(stringQualifier)) {
                    String text = consume(stringQualifierEscape);
                    if (startsWith(stringQualifier)) {
                        text += consume(stringQualifier);
                    } else if (startsWith(stringQualifierEscape)) {
                        text += consume(stringQualifierEscape);
                    }
                    tooLong |= append(sb, text);
                    continue;
                }
                if (at(stringQualifier, c)) {
                    String text = consume(stringQualifier);
                    if (startsWith(stringQualifier)) {
                        text += consume(stringQualifier);
                    } else {
                        quoted = false;
                    }
                    tooLong |= append(sb, text);
                    continue;
                }
            } else {
                if (at(lineSeparator, c)) {
                    consume(lineSeparator);
                    break;
                }
                if (at(alternativeLineSeparator, c)) {
                    consume(alternativeLineSeparator);
                    break;
                }
                if (at(stringQualifier, c)) {
                    quoted = true;
                    tooLong |= append(sb, consume(stringQualifier));
                    continue;
                }
            }
            tooLong |= append(sb, String.valueOf((char) reader.read()));
        }
        return new ParsedLine(sb.toString(), tooLong ? ParsedLine.STATUS_TOO_LONG : ParsedLine.STATUS_OK);
    }

    @Override
    public void close() throws IOException {
        reader = null;
        if (closeStream && stream != null) {
            stream.close();
        }
        stream = null;
    }

    /** Appends up to the maximum read length. @return true when text was cut */
    private boolean append(StringBuilder sb, String text) {
        if (maxReadLength <= 0) {
            sb.append(text);
            return false;
        }
        int room = maxReadLength - sb.length();
        if (text.length() <= room) {
            sb.append(text);
            return false;
        }
        if (room > 0) {
            sb.append(text, 0, room);
        }
        return true;
    }

    /** @return true when the next characters (the first being c) are the given text; nothing is consumed */
    private boolean at(String text, int c) throws IOException {
        return text != null && text.charAt(0) == c && startsWith(text);
    }

    /** @return true when the next characters are the given text (nothing is consumed) */
    private boolean startsWith(String text) throws IOException {
        if (text == null) {
            return false;
        }
        char[] buf = new char[text.length()];
        int n = 0;
        while (n < buf.length) {
            int c = reader.read();
            if (c < 0) {
                break;
            }
            buf[n++] = (char) c;
        }
        reader.unread(buf, 0, n);
        return n == buf.length && text.equals(new String(buf));
    }

    private String consume(String text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            reader.read();
        }
        return text;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
