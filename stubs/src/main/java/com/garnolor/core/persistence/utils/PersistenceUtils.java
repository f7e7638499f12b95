// Stand-in for the host platform's persistence utilities: quiet rollback.
package com.garnolor.core.persistence.utils;

import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.PersistenceLayerException;

public final class PersistenceUtils {

    private PersistenceUtils() {
    }

    /** Rolls the transaction back if not null, ignoring errors. */
    public static void safeTransactionRollback(IPersistenceTransaction t) {
        if (t != null) {
            try {
                t.rollback();
            } catch (PersistenceLayerException | RuntimeException e) {
                // ignored
            }
        }
    }
}
