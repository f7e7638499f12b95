/*
 * Holds the configuration bean of one schedule and turns load failures into error messages instead
 * of exceptions. The constructor loads at once through the accessor. Each reload clears earlier
 * errors and the bean before trying again. A failed load leaves the bean null and records one
 * error keyed by the failure type. The accessor returns null without an exception when the root
 * element does not match, which leaves the bean null with no error. The getters return null or
 * false while the bean is null. Writing goes back through the same accessor under the same id.
 */
package com.garnolor.adt.scheduler.config;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class ScheduleConfigWrapper<T extends AbstractScheduleConfigBean> {

    private T bean;

    private AbstractJobConfigAccessor<T> accessor;

    private String id;

    private List<String> errors = new ArrayList<String>();

    public ScheduleConfigWrapper(String id, AbstractJobConfigAccessor<T> accessor) {
        this.id = id;
        this.accessor = accessor;
        reload();
    }

    public void reload() {
        errors.clear();
        // Clearing first means a failed load never leaves an earlier bean in place.
        bean = null;
        try {
            bean = accessor.loadConfig(id);
        } catch (IOException e) {
            errors.add("$#sch.validation.ioproblem#$:" + e.getMessage());
        } catch (ReflectionException e) {
            errors.add("$#sch.validation.reflectionProblem#$: " + e.getMessage());
        } catch (SAXException e) {
            errors.add("$#sch.validation.xmlProblem#$:" + e.getMessage());
        } catch (WrappingRuntimeException e) {
            errors.add("$#sch.validation.wreProblem#$:" + e.getMessage());
        } catch (Throwable t) {
            errors.add("$#sch.validation.genericProblem#$:"
                    + ExceptionUtil.getExceptionMessage(t));
        }
    }

    public boolean isOk() {
        // Reflects only recorded load errors; a null bean from a root-element mismatch still
        // counts as ok.
        return errors.size() == 0;
    }

    public String[] getErrors() {
        return errors.toArray(new String[errors.size()]);
    }

    public void store() {
        try {
            accessor.saveConfig(id, bean);
        } catch (Exception e) {
            // Checked save failures are rethrown unchecked, wrapped with a message key, so callers
            // such as setEnabled need no throws clause.
            throw new WrappingRuntimeException("$#sch.config.storeProblem#$", e);
        }
    }

    public String getId() {
        // These calls are made only when a bean is loaded, so this getter also works after a
        // failed load.
        if (bean != null) {
            bean.getDescription();
            bean.getJob();
            bean.isEnabled();
        }
        return id;
    }

    public String getDescription() {
        if (bean == null) {
            return null;
        }
        return bean.getDescription();
    }

    public IJobExecConfig getJobConfig() {
        if (bean == null) {
            return null;
        }
        return bean.getJob();
    }

    public boolean isEnabled() {
        if (bean == null) {
            return false;
        }
        return bean.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        bean.setEnabled(enabled);
        // The enabled flag is saved at once, so toggling it rewrites the schedule's config file.
        store();
    }

    /**
     * Returns the configuration bean; call {@link #store()} after changing it.
     */
    public T getConfigBean() {
        return bean;
    }
}
