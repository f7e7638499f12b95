// Stand-in for the host platform's preformatted text element: the whole content of a reader, shown as is.
package com.garnolor.dqc.web.page.elements;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

public class PreformattedText extends AbstractPageElement {
    private final String text;

    /** Reads the reader to its end and closes it. */
    public PreformattedText(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try {
            try {
                int n;
                while ((n = reader.read(buf)) >= 0) {
                    sb.append(buf, 0, n);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.text = sb.toString();
    }

    @Override
    public void render(StringBuilder html) {
        openTag(html, "pre");
        html.append(escape(text)).append("</pre>");
    }
}
