package com.garnolor.adt.tools;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Useful streams operations.
 */
public class IOUtils {

  /**
   * Closes stream even if it is null. Checked exception is swallowed.
   *
   * @param stream stream to close
   */
  public static void safeStreamClose(Closeable stream) {
    if (stream == null) {
      // Null is accepted so callers can close in finally without a guard.
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Store value into a file.
   *
   * @param output file to write into
   * @param value what to write
   * @throws IOException
   */
  public static void writeToFile(File output, String value) throws IOException {
    OutputStream os = new BufferedOutputStream(new FileOutputStream(output));
    // Writes using the platform default charset.
    OutputStreamWriter osw = new OutputStreamWriter(os);
    try {
      osw.write(value);
      osw.flush();
    } finally {
      // Closing the writer also closes the wrapped streams.
      IOUtils.safeStreamClose(osw);
    }
  }
}
