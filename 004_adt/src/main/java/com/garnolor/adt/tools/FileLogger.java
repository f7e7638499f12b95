/*
 * Writes log messages to a text file. Each entry has a date mark, an optional bracketed prefix, a
 * level label and the message. Sub-loggers reuse the parent's PrintWriter and file but get their
 * own OutWriter with a dot-joined prefix, so the whole tree appends to one file. Closing any
 * logger closes that shared writer.
 */
package com.garnolor.adt.tools;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Logger for text file streams.
 */
public class FileLogger implements ILogger {
  private static final String PFX_DEBUG = "DEBUG: ";
  private static final String PFX_ERROR = "ERROR: ";
  private static final String PFX_INFO = "INFO: ";
  private static final String PFX_WARNING = "WARNING: ";
  private PrintWriter printer;
  private OutWriter outWriter;
  private File file;
  /**
   * Only the direct children created by createSubLogger on this instance are held here.
   */
  private Set<ILogger> subloggers = new HashSet<ILogger>();
  
  /**
   * Opening a PrintWriter on a File truncates any existing content. A missing or unopenable file
   * is rethrown as IllegalStateException.
   */
  public FileLogger(File file) {
    EwfFileTools.ensureFile(file);
    try {
      this.file = file;
      this.printer = new PrintWriter(file);
      // An empty prefix trims to null, so root entries carry no bracketed prefix.
      this.outWriter = new OutWriter(printer, "");
    } catch (FileNotFoundException e) {
      throw new IllegalStateException("Cannot create output log stream", e);
    }
  }    
  
  /**
   * The file is stored only so that getName can report the file name of the shared output.
   */
  private FileLogger(PrintWriter writer, String prefix, File parent) {
    this.file = parent;
    this.printer = writer;
    this.outWriter = new OutWriter(writer, prefix);
  }

  @Override
  public void debug(String msg) {
    outWriter.write(PFX_DEBUG, msg);
  }

  @Override
  public void debug(String msg, Throwable t) {
    outWriter.write(PFX_DEBUG, msg, t);
  }

  @Override
  public void info(String msg) {
    outWriter.write(PFX_INFO, msg);
  }

  @Override
  public void info(String msg, Throwable t) {
    outWriter.write(PFX_INFO, msg, t);
  }

  @Override
  public void warn(String msg) {
    outWriter.write(PFX_WARNING, msg);
  }

  @Override
  public void warn(String msg, Throwable t) {
    outWriter.write(PFX_WARNING, msg, t);
  }

  @Override
  public void fatal(String msg, Throwable t) {
    outWriter.write(PFX_ERROR, msg, t);
  }

  @Override
  public void fatal(String msg) {
    outWriter.write(PFX_ERROR, msg);
  }

  @Override
  public ILogger createSubLogger(String name) {
    // For example, the root prefix is null, so child "db" gets prefix "db", and a child "pool" of
    // that logger gets "db.pool".
    String prefix = outWriter.getPrefix();
    if (StringUtil.trimToNull(prefix) != null) {
      prefix = prefix + ".";
    } else {
      prefix = "";
    }
    ILogger logger = new FileLogger(printer, prefix + name, file);
    subloggers.add(logger);
    return logger;
  }
  
  public Collection<ILogger> getChildren() {
    return subloggers;
  }


  private static class OutWriter {
    private String prefix;
    private PrintWriter writer;

    private OutWriter(PrintWriter writer, String prefix) {
      this.prefix = StringUtil.trimToNull(prefix);
      this.writer = writer;
    }

    public synchronized void write(String type, String message) {
      // Each entry starts with a newline rather than ending with one, giving text like "\n<date>
      // [db] INFO: started".
      StringBuilder sb = new StringBuilder("\n").append(EwfLogTools.composeDateMark());
      printPrefix(sb);
      sb.append(" ").append(type);
      sb.append(message);
      writer.write(sb.toString());
      writer.flush();
    }
    
    public void printPrefix(StringBuilder sb) {
      if (prefix == null) {
        return;
      }
      sb.append(" [").append(prefix).append("]");
    }
    
    /**
     * The stack trace follows the message line directly in the same writer. The nested write call
     * is allowed because the monitor lock is reentrant.
     */
    public synchronized void write(String type, String message, Throwable cause) {
      write(type, message);
      if (cause != null){
        cause.printStackTrace(writer);
      }
      writer.flush();
    }

    public String getPrefix() {
      return prefix;
    }
  }

  /**
   * For example, file "run.log" with prefix "db" gives the name "run.log [db]".
   */
  @Override
  public String getName() {
    StringBuilder sb = new StringBuilder();
    sb.append(file.getName());
    outWriter.printPrefix(sb);
    return sb.toString();
  }
  
  /**
   * Any exception from closing is swallowed.
   */
  public void close() {
    try {
      printer.close();
    } catch (Exception ignore) {}
  }
}
