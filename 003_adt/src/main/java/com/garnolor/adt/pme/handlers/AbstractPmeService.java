package com.garnolor.adt.pme.handlers;

import com.garnolor.adt.pme.core.IPmeServiceHandlerConfig;

/**
 * Service handler config which is able to provide WSDL and description artifacts.
 */
public abstract class AbstractPmeService implements IPmeServiceHandlerConfig {

    /**
     * Paths of the WSDL and description files exposed as artifacts by the handler.
     */
    private String wsdl;
    private String descriptionFile;

    public String getWsdl() {
        return wsdl;
    }

    public void setWsdl(String wsdl) {
        this.wsdl = wsdl;
    }

    public String getDescriptionFile() {
        return descriptionFile;
    }

    public void setDescriptionFile(String descriptionFile) {
        this.descriptionFile = descriptionFile;
    }
    
}
