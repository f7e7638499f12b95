// Stand-in for the host platform's licence manager provider: holds the process-wide licence manager (which never grants a licence).
package com.garnolor.dqc.model.licenses;

import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.ProductDescriptor;

import java.io.File;

public final class CoreLicenseManagerProvider {

    private static LicenseManager defaultInstance;

    private CoreLicenseManagerProvider() {
    }

    /** Creates the process-wide licence manager for the product and licence files given. */
    public static synchronized void setupDefaultInstance(ProductDescriptor product, String version, boolean flag,
            File[] licenseFiles) {
        defaultInstance = new LicenseManager(product, version, flag, licenseFiles);
    }

    /** The licence manager set up last; one without product or licence files when none was set up. */
    public static synchronized LicenseManager getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new LicenseManager();
        }
        return defaultInstance;
    }
}
