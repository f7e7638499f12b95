/*
 * Adds a dated "Starting..." line before the copied stream output and a dated "Finished!" line
 * after it, with the elapsed time. writeOnStart creates the TimeCounter that writeOnStop reads, so
 * the start hook must run first.
 */
package com.garnolor.adt.resources;

import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StartStopMarkingStreamLogProcessor extends StreamLogProcessor {

  private TimeCounter tc;

  public StartStopMarkingStreamLogProcessor(InputStream input, File outputFile) {
    super(input, outputFile);
  }
  
  @Override
  public String writeOnStart() throws IOException {
    tc = new TimeCounter();
    StringBuilder sb = new StringBuilder(" INFO: Starting...");
    EwfLogTools.prefixWithDate(sb);
    // The leading newline puts each marker on its own line even if the copied text did not end
    // with one.
    sb.insert(0, '\n');
    return sb.toString();
  }
  
  @Override
  public String writeOnStop() throws IOException {
    StringBuilder sb = new StringBuilder(" INFO: Finished! (" + EwfLogTools.makeTimeSpentMsg(tc)+ ")");
    EwfLogTools.prefixWithDate(sb);
    sb.insert(0, '\n');
    return sb.toString();
  }

}
