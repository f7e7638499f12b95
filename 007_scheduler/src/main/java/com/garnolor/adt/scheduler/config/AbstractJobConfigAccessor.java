package com.garnolor.adt.scheduler.config;

import com.garnolor.adt.tools.IOUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Accessor for persisting job configuration information. Subclasses provide creation of the persistence
 * configuration bean, which is created and filled on load and taken when storing, and the name of the
 * xml root element. Files are located through the given {@link IFileProvider}.
 * 
 * @param <T> persistence configuration bean's type.
 */
public abstract class AbstractJobConfigAccessor<T extends AbstractScheduleConfigBean> {

    private ILogger logger;

    private IFileProvider fileProvider;

    public AbstractJobConfigAccessor(IFileProvider fileProvider, ILogger logger) {
        this.logger = logger;
        this.fileProvider = fileProvider;
    }

    protected abstract T createScheduleConfigBean();

    /**
     * Returns the name that identifies schedule configuration file in xml root element.
     */
    protected abstract String getRootElementName();

    /**
     * Loads the configuration from the file for given id. Returns null when the file's root element
     * does not match {@link #getRootElementName()}.
     */
    public T loadConfig(String scheduleId) throws IOException, SAXException, ReflectionException {
        // The root element name is checked before the bean is filled, so a file of another kind
        // yields null rather than a half-filled bean.
        File source = fileProvider.getFileFor(scheduleId);
        T config = createScheduleConfigBean();
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(source));
            Element el = XmlDomUtil.createRootElementFromStream(is);
            // assure we have configuration file in hands here.
            String rootName = el.getOwnerDocument().getDocumentElement().getNodeName();
            String ourRootName = getRootElementName();
            // A mismatch is only logged; callers must handle the null result.
            if (!ourRootName.equals(rootName)) {
                // not our file
                logger.warn("File '" + source.getAbsolutePath()
                        + "' does not contain correct element ('" + ourRootName + "')");
                return null;
            }
            BeanUtil.setUpBean(config, el);
            return config;
        } finally {
            // Closed on every path, including the early null return and exceptions.
            IOUtils.safeStreamClose(is);
        }
    }

    /**
     * Saves the configuration into the file for given id.
     */
    public void saveConfig(String scheduleId, T bean) throws IOException, ReflectionException,
            SAXException {
        File out = fileProvider.getFileFor(scheduleId);
        OutputStream os = null;
        try {
            // Builds a new document containing only the root element, so the file is fully
            // rewritten from the bean.
            Element root = XmlDomUtil.createRootElementFromString("<" + getRootElementName() + "/>");
            BeanUtil.writeDown(root, bean);
            // The output file is opened only after serialization succeeded, so reflection failures
            // leave the existing file untouched.
            os = new BufferedOutputStream(new FileOutputStream(out));
            XmlDomUtil.writeXml(root, os);
            os.flush();
        } catch (ReflectionException e) {
            // Each failure is logged with the file path and then rethrown unchanged to the caller.
            logger.warn("problem saving schedule config '" + out.getCanonicalPath() + "'", e);
            throw e;
        } catch (IOException e) {
            logger.warn("IO problem saving schedule config '" + out.getCanonicalPath() + "'", e);
            throw e;
        } catch (SAXException e) {
            logger.warn("SAX exception processing config '" + out.getCanonicalPath() + "'", e);
            throw e;
        } finally {
            IOUtils.safeStreamClose(os);
        }
    }

    /**
     * Maps a schedule id to the file holding its configuration.
     */
    public interface IFileProvider {
        File getFileFor(String scheduleId);
    }

}
