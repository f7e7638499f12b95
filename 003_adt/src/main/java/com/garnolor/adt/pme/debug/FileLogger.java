/*
 * Configures a debug logger that writes one UTF-8 text file per correlation id into a directory.
 * createInstance resolves the configured dir through the config context and creates it if it is
 * missing. The resulting provider hands out one record per execution. Each record appends
 * delimited sections to its file, flushes after each one, and must be closed to release the file.
 * If the file can't be opened, a no-op record is returned, so execution goes on without debug
 * output.
 */
package com.garnolor.adt.pme.debug;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeDebugLoggerConfig;
import com.garnolor.adt.pme.core.IPmeDebugRecord;
import com.garnolor.adt.pme.core.IPmeDebugRecordProvider;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.handlers.steps.IPmeComplexStepConfig;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Element;

/**
 * Logger implementation which logs to a given directory.
 */
public class FileLogger implements IPmeDebugLoggerConfig {
    
    /**
     * A configured path, resolved only when an instance is created; the getter's annotations mark
     * it as a required folder that need not exist yet.
     */
    private String dir;
    
    @Required
    @FolderName(existing = false)
    @DisableProtocol(resource = true)
    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    @Override
    public IPmeDebugRecordProvider createInstance(IPmeConfigContext ctx) throws PmeConfigException {
        return new TheInstance(ctx);
    }
    
    private class TheInstance implements IPmeDebugRecordProvider {

        private final File logDir;
        private final ILogger logger;
        
        public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
            this.logger = ctx.getLogger();
            File logDir;
            try {
                // The field is read once here, so calling setDir later does not move the directory
                // of an instance that already exists.
                logDir = ctx.resolveFile(FileLogger.this.dir);
            }
            catch (PathException e) {
                throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), e.getLocalizedMessage());
            }
            // An existing regular file at the path is rejected before any attempt to create the
            // directory.
            if (logDir.exists() && ! logDir.isDirectory()) {
                throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "File '" + logDir.getAbsolutePath() + "' can't be used as debug logging directory.");
            }
            if (! logDir.exists()) {
                // mkdirs also creates missing parent folders; it returns false when it fails, and
                // that is turned into a configuration error.
                if (! logDir.mkdirs()) {
                    throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Can't create '" + logDir.getAbsolutePath() + "' directory for debugging.");
                }
            }
            this.logDir = logDir;
        }
        
        @Override
        public IPmeDebugRecord createRecord(final IPmeExecutionContext ctx) {
            Writer w;
            try {
                // The file is opened in append mode, so records for the same correlation id add to
                // one file; for example, id 42 writes to "42.log" inside logDir.
                w = new OutputStreamWriter(new FileOutputStream(new File(this.logDir, ctx.getCorrelationId() + ".log"), true), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // The platform always supports UTF-8, so this branch is treated as an internal
                // error and not as a configuration problem.
                throw new IllegalStateException("Internal error.");
            }
            catch (FileNotFoundException e) {
                // If the file can't be created or opened, the caller gets the shared no-op record
                // instead of an exception.
                return IPmeDebugRecord.DUMMY;
            }
            // The anonymous record below captures this copy of the writer.
            final Writer w2 = w;
            return new IPmeDebugRecord() {
                
                @Override
                public void log(Element el, String operation) {
                    // The Element overloads serialize the node and delegate, so every log call
                    // ends in the four-argument string version.
                    log(XmlDomUtil.xmlToString(el), operation);
                }
                
                @Override
                public void log(String s, String operation) {
                    log(s, operation, null);
                }

                @Override
                public void log(Element el, String operation, IPmeComplexStepConfig step) {
                    log(XmlDomUtil.xmlToString(el), operation, step);
                }

                @Override
                public void log(String s, String operation, IPmeComplexStepConfig step) {
                    try {
                        // Each section header has the form: newline, dashes, an optional
                        // "stepName: ", the operation, dashes, newline. A step named "lookup" with
                        // the operation "input" gives dashes, then "lookup: input", then dashes,
                        // and the content follows.
                        w2.append("\n----------------------------------------");
                        if (step != null) {
                            String name = step.getName();
                            if (name == null) {
                                // A step without a name is labelled with its class name minus the
                                // package.
                                name = TypeUtils.getPackagelessName(step.getClass());
                            }
                            w2.append(name);
                            w2.append(": ");
                        }
                        w2.append(operation);
                        w2.append("----------------------------------------\n");
                        w2.append(s);
                        // Flushing after every section keeps the file complete up to the last
                        // entry, even if close is never reached.
                        w2.flush();
                    }
                    catch (IOException e) {
                        // Write failures only produce a warning, so debug logging cannot make the
                        // request fail.
                        logger.warn("Problem occurred when writing debug record no:" + ctx.getCorrelationId(), e);
                    }
                }
                
                @Override
                public boolean debug() {
                    // Always true, which tells callers to build and pass the log content.
                    return true;
                }
                
                @Override
                public void close() {
                    try {
                        // Releases the file handle; whoever obtained the record is responsible for
                        // calling this.
                        w2.close();
                    }
                    catch (IOException e) {
                        logger.warn("Problem occurred when closing debug record no:" + ctx.getCorrelationId(), e);
                    }
                }
            };
        }
    }
    
}
