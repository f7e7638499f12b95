/*
 * Small file-persistence helpers. One closes a stream quietly, and the other writes a bean as an
 * XML document whose root element has the given tag name. The writer ensures the target file,
 * builds the root, fills it from the bean and streams the XML to the file. Parse and reflection
 * failures are rethrown unchecked, while I/O failures stay as IOException.
 */
package com.garnolor.adt.model.storage.tools;

import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FileStorageUtil {
    /**
     * A null stream is ignored and any IOException from close is swallowed, so this never throws
     * for I/O reasons.
     */
    public static void safeStreamClose(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Any existing content of the file is overwritten because the stream opens without append.
     */
    static public void serializeBeanToXmlFile(Object bean, File file, String rootTagName) throws IOException {
        try {
            EwfFileTools.ensureFile(file);
            // The tag name is pasted into markup and parsed, so a name that is not a valid XML
            // element name fails here.
            Element root = XmlDomUtil.createRootElementFromString("<" + rootTagName + "/>");
            BeanUtil.writeDown(root, bean);
            OutputStream os = null;
            try {
                os = new BufferedOutputStream(new FileOutputStream(file));
                XmlDomUtil.writeXml(root, os);
                // Flushing explicitly before the quiet close makes a failed write surface as
                // IOException instead of being lost in safeStreamClose.
                os.flush();
            } finally {
                safeStreamClose(os);
            }
        } catch (SAXException ex) {
            throw new IllegalStateException("Exception serializing bean: ", ex);
        } catch (ReflectionException ex) {
            throw new IllegalStateException("Exception persisting bean:", ex);
        }
    }
}
