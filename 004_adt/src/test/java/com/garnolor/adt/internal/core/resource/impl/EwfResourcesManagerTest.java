package com.garnolor.adt.internal.core.resource.impl;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garnolor.adt.config.EwfCompensationTask;
import com.garnolor.adt.internal.core.model.EwfCompensationTaskElement;
import com.garnolor.adt.internal.core.runtime.EwfTaskProcessor;

import org.junit.jupiter.api.Test;

class EwfResourcesManagerTest {

    @Test
    void allocationRightAfterStartIsServed() {
        // Repeated 50 times because a race between start and the first allocation may not show on
        // a single run.
        for (int i = 0; i < 50; i++) {
            EwfResourcesManager manager = new EwfResourcesManager();
            manager.start();
            try {
                EwfCompensationTask task = new EwfCompensationTask();
                task.setId("t" + i);
                EwfTaskProcessor.ExecEntry entry = new EwfTaskProcessor.ExecEntry(new EwfCompensationTaskElement(task), null);
                assertNotNull(manager.allocateRequest(entry, new EwfQueueDelegate("i" + i, manager)));
            } finally {
                // Stopping in finally keeps managers from piling up when an assertion fails.
                manager.stop();
            }
        }
    }
}
