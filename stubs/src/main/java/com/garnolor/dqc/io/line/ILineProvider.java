// Stand-in for the host platform's line provider: reads records (lines) from a stream one by one.
package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.InputStream;

public interface ILineProvider {

    /**
     * Starts reading the stream in the given encoding.
     *
     * @param closeStream whether {@link #close()} also closes the stream
     */
    void open(InputStream is, String encoding, boolean closeStream) throws IOException;

    /** @return the next record, or null at the end of the input */
    ParsedLine readLine() throws IOException;

    void close() throws IOException;
}
