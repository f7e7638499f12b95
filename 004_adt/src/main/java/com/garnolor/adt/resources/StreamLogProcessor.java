/*
 * Copies an input stream into a file in 1024-byte chunks when run, typically on its own thread.
 * Subclasses can supply text to write before and after the copy through writeOnStart and
 * writeOnStop. Any failure is stored for getFailure rather than thrown. If nothing was written at
 * all, the output file is passed to finalizeUnused, which deletes it.
 */
package com.garnolor.adt.resources;

import com.garnolor.adt.tools.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamLogProcessor implements Runnable {

  
  private InputStream is = null;
  private Exception failure = null;
  private File outputFile; 
  /**
   * Set by every write, even a zero-byte one; it stays false only when the input was empty and
   * both hooks returned null.
   */
  private boolean used = false;

  public StreamLogProcessor(InputStream input, File outputFile) {
    this.is = input;
    this.outputFile = outputFile;
  }
  
  protected String writeOnStart() throws IOException {
    // Returning null means no header is written.
    return null;
  }
  
  protected String writeOnStop() throws IOException {
    return null;
  }
  
  protected void finalizeUnused(File file ) {
    file.delete();
  }
  
  private void processWrite(String value, OutputStream os) throws IOException {
    if (value != null) {
      // getBytes uses the platform default charset.
      byte[] data = value.getBytes();
      processWrite(data, data.length, os); 
    }
  }
  
  private void processWrite(byte[] data, int count, OutputStream os) throws IOException {
    used = true;
    os.write(data, 0, count);
    // Flushing after each chunk makes output visible in the file while the stream is still being
    // copied.
    os.flush();
  }

  @Override
  public void run() {
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(outputFile));
    } catch (FileNotFoundException e) {
      // If the file cannot be opened, the failure is recorded and the input is read and discarded.
      failure = e;
      try {
        byte[] discard = new byte[1024];
        while (is.read(discard) != -1) {
          // discard
        }
      } catch (IOException ignored) {
        // the open failure is the one reported
      }
      return;
    }
    byte[] buff = new byte[1024];
    try {
      processWrite(writeOnStart(), os);
      
      int count = -1;
      while ((count = is.read(buff)) != -1) {
        processWrite(buff, count, os);
      }
      processWrite(writeOnStop(), os);
    } catch (Exception e) {
      // Also catches exceptions from the subclass hooks; the stream is still closed in finally.
      failure = e;
    } finally {
      IOUtils.safeStreamClose(os);
    }
    
    // This runs after the close, so an empty output file is removed only once it is no longer
    // open.
    if (!used)
      finalizeUnused(outputFile);
  }
  
  public Exception getFailure() {
    return failure;
  }
  
  
}
