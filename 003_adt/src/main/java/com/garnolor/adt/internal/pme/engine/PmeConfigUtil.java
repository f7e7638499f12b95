/*
 * Provides checks that throw PmeConfigException carrying the message and the context's current
 * configuration artifact, so a failed check names the configuration it came from; ctx is read only
 * when a check fails.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.PmeConfigException;

public class PmeConfigUtil {
    
    public static void assertNotNull(Object o, String message, IPmeConfigContext ctx) throws PmeConfigException {
        if (o == null) {
            throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), message);
        }
    }
    
    public static void assertTrue(boolean b, String message, IPmeConfigContext ctx) throws PmeConfigException {
        if (!b) {
            throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), message);
        }
    }

}
