// Stand-in for the host platform's console logger: writes "LEVEL [name] message" lines (and stack traces) to standard output.
package com.garnolor.dqc.commons.logging.loggers;

import java.io.PrintStream;

public class StdOutLogger implements ILogger {

    private final String name;

    public StdOutLogger() {
        this("");
    }

    public StdOutLogger(String name) {
        this.name = name == null ? "" : name;
    }

    private void write(String level, String msg, Throwable t) {
        PrintStream out = System.out;
        synchronized (out) {
            StringBuilder sb = new StringBuilder(level);
            if (name.length() > 0) {
                sb.append(" [").append(name).append(']');
            }
            sb.append(' ').append(msg);
            out.println(sb);
            if (t != null) {
                t.printStackTrace(out);
            }
            out.flush();
        }
    }

    @Override
    public void debug(String msg) {
        write("DEBUG", msg, null);
    }

    @Override
    public void debug(String msg, Throwable t) {
        write("DEBUG", msg, t);
    }

    @Override
    public void info(String msg) {
        write("INFO ", msg, null);
    }

    @Override
    public void info(String msg, Throwable t) {
        write("INFO ", msg, t);
    }

    @Override
    public void warn(String msg) {
        write("WARN ", msg, null);
    }

    @Override
    public void warn(String msg, Throwable t) {
        write("WARN ", msg, t);
    }

    @Override
    public void fatal(String msg) {
        write("FATAL", msg, null);
    }

    @Override
    public void fatal(String msg, Throwable t) {
        write("FATAL", msg, t);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ILogger createSubLogger(String subName) {
        return new StdOutLogger(name.length() == 0 ? subName : name + "." + subName);
    }
}
