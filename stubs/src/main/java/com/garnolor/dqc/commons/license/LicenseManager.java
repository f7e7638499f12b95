// Stand-in for the host platform's licence manager: it NEVER grants a licence; getEffectiveLicense() is always null.
package com.garnolor.dqc.commons.license;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;

import java.io.File;

/**
 * No key, file, setting, date or hook passes this manager: it reads nothing and grants nothing.
 */
public class LicenseManager {

    /** A licence check failure: a message key and its arguments. */
    public static class Failure {

        private final String key;
        private final Object[] args;

        public Failure(String key, Object[] args) {
            this.key = key;
            this.args = args;
        }

        /** The failure as text, from the messages. */
        public String getWritableForm(IMessageResources ress) {
            return ress.getMessage(key, args);
        }
    }

    private final ProductDescriptor product;

    public LicenseManager() {
        this(null, null, false, null);
    }

    /**
     * @param product the product the licence would be for
     * @param version host version
     * @param flag caller's option, without effect here
     * @param licenseFiles licence files named by the caller; never read
     */
    public LicenseManager(ProductDescriptor product, String version, boolean flag, File[] licenseFiles) {
        this.product = product;
    }

    /** Always null: the stand-in grants no licence. */
    public EffectiveLicense getEffectiveLicense() {
        return null;
    }

    /** Reports that no licence is available. */
    public void printLicenseStatus(ILogger logger, IMessageResources ress) {
        String what = (product == null || product.getType() == null) ? "" : " for " + product.getType();
        logger.warn("No licence is available" + what + ": the licence manager stand-in grants none.");
    }
}
