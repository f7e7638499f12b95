// Stand-in for the host platform's web service helper: reads a request body in a given charset.
package com.garnolor.dqc.online;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WSHelper {

    private WSHelper() {
    }

    /** Reads the stream to its end and decodes it with the charset. */
    public static String readStreamContent(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toString(charset);
    }
}
