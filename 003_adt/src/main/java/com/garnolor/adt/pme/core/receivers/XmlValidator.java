/*
 * Compiles an optional W3C XML Schema once from a file resolved through the configuration context,
 * then checks DOM trees against it on demand. When no schema name is given, validate accepts every
 * tree. Resolution and compile failures are raised while the object is being built, as
 * configuration errors tied to the current configuration artifact, so they never show up during
 * validation.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class XmlValidator {
    
    private static final String SCHEMA_LANGUAGE = "http://www.w3.org/2001/XMLSchema";
    
    /**
     * Null only when the constructor got a null schema name; validate returns at once in that
     * case.
     */
    private final Schema schema;

    public XmlValidator(String schemaFileName, IPmeConfigContext ctx) throws PmeConfigException {
    	if (schemaFileName != null) {
            File schemaFile = null;
    		try {
                // find schema in resources
                schemaFile = ctx.resolveFile(schemaFileName);
                // A null result, a missing path and a directory are all reported with the same
                // "can't be found" message that a PathException gets.
                if (schemaFile == null || !schemaFile.isFile()) {
                    throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "The '" + schemaFileName + "' can't be found.");
                }
    		}
    		catch (PathException e) {
                throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "The '" + schemaFileName + "' can't be found.");
    		}
            // compile schema
    		try {
                SchemaFactory factory = SchemaFactory.newInstance(SCHEMA_LANGUAGE);
                // schemaFile is non-null here, because every other outcome of the lookup above has
                // already thrown.
                schema = factory.newSchema(schemaFile);
    		}
    		catch (SAXException e) {
                throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Could not compile '" + schemaFile.getAbsolutePath() + "' schema file because of '" + e.getLocalizedMessage() + "'.");
    		}
    	}
    	else {
    		schema = null;
    	}
    }

    public void validate(Node root) throws PmeException {
    	if (schema == null) {
    		return;
    	}
    	try {
            // A Schema can be shared between threads but a Validator cannot, so each call creates
            // its own.
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(root));
            return;
    	}
    	catch (SAXException e) {
    		// Validation errors and I/O errors become a PmeException that keeps the parser's
    		// message and the original cause.
    		throw new PmeException(e.getLocalizedMessage(), e);
    	}
    	catch (IOException e) {
    		throw new PmeException(e.getLocalizedMessage(), e);
    	}
    }
    
    /**
     * Safe conversion from row node to string.
     */
    public String toString(Node rowEl) {
        // A null node is printed as the literal "(null)" and is never passed to the serializer.
        if (rowEl == null) {
            return "(null)";
        }
        return XmlDomUtil.xmlToString(rowEl);
    }
    
}
