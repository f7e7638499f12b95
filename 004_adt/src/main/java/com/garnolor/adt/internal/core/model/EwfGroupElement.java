/*
 * Group that holds its tasks keyed by task id; the workflow model fills it from a group's
 * configured ids.
 */
package com.garnolor.adt.internal.core.model;

import com.garnolor.adt.config.EwfGroup;
import com.garnolor.adt.core.IEwfGroup;
import com.garnolor.adt.core.IEwfTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EwfGroupElement extends EwfGroup implements IEwfGroup {
    private Map<String, IEwfTask> tasks = new HashMap<String, IEwfTask>();
    
    /**
     * A task whose id is already present replaces the earlier one.
     */
    public void addTask(IEwfTask task) {
        tasks.put(task.getId(), task);
    }

    @Override
    public IEwfTask[] getTasks() {
        Collection<IEwfTask> values = tasks.values();
        return values.toArray(new IEwfTask[values.size()]);
    }

}
