// Stand-in for the host platform's parsed line: the text of one record and its read status.
package com.garnolor.dqc.io.line;

public class ParsedLine {
    /** Status of a record read completely. */
    public static final int STATUS_OK = 0;
    /** Status of a record longer than the maximum read length (its text is cut). */
    public static final int STATUS_TOO_LONG = 4;

    private final String original;
    private final int status;

    public ParsedLine(String original, int status) {
        this.original = original;
        this.status = status;
    }

    /** @return the record text without its line separator */
    public String getOriginal() {
        return original;
    }

    public int getStatus() {
        return status;
    }
}
