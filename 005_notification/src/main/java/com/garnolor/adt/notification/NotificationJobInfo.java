/*
 * Wraps one notification job's configuration with its server name, subscription and runtime error
 * state. validate adds errors for a missing or misconfigured server and for a missing or
 * unconvertible subscription. It also assigns a fresh random subscription ID when none is set,
 * persisting it. Errors from a live connection go through addServerError, which also raises a flag
 * that clearServerErrors resets. subscribedCache holds the server's answer as a tri-state, where
 * null means not yet asked.
 */
package com.garnolor.adt.notification;

import com.garnolor.adt.notification.config.NotificationConfigBean;
import com.garnolor.adt.notification.config.Subscription;
import com.garnolor.adt.notification.server.NotificationEnvironment;
import com.garnolor.adt.scheduler.AbstractJobInfo;
import com.garnolor.adt.scheduler.config.AbstractJobConfigAccessor;
import com.garnolor.adt.scheduler.persister.IRunResultPersister;
import com.garnolor.dqc.commons.util.StringUtil;

import java.util.UUID;

public class NotificationJobInfo extends AbstractJobInfo<NotificationConfigBean> {
	private NotificationEnvironment env;
    private boolean serverError;
    private Boolean subscribedCache;

    public NotificationJobInfo(String scheduleId, AbstractJobConfigAccessor<NotificationConfigBean> accessor, IRunResultPersister persister,
            NotificationEnvironment env) {
		super(scheduleId, accessor, persister);
		this.env = env;
	}

	@Override
	protected void validate() {
		super.validate();

		String serverName = getServerName();
        if (serverName == null) {
            addError("$#not.missingServerName#$");
        } else {
			// A null message means the server config passed the check.
			String msg = env.checkServerConfig(serverName, env.getServerConfig(serverName));
			if (msg != null) {
				addError(msg);
			}
		}

        Subscription sub = getSubscription();
        if (sub != null) {
            boolean store = false;

            // The generated ID is stored even if the params check below fails, so later
            // validations keep the same ID.
            if (sub.getSubscriptionId() == null) {
                sub.setSubscriptionId(UUID.randomUUID().toString());
                store = true;
            }

            try {
                // Called only to see whether conversion throws; the result is discarded.
                sub.toSubscriptionParams();
            } catch (Exception e) {
                addError(e.toString());
            }

            if (store) {
                store();
            }
        }
        else {
            addError("$#not.missingSubscription#$");
        }
	}

    public String getServerName() {
        NotificationConfigBean bean = getConfigBean();
        // No config bean yields no server name, which validate reports as missing.
        return bean == null ? null : StringUtil.trimToNull(bean.getServerName());
    }

    public Subscription getSubscription() {
        NotificationConfigBean bean = getConfigBean();
        return bean == null ? null : bean.getSubscription();
    }

    public void addServerError(String error) {
        serverError = true;
        addError(error);
    }

    public void clearServerErrors() {
        serverError = false;
        clearErrors();
    }

    public boolean isServerError() {
        return serverError;
    }

    public Boolean getSubscribedCache() {
        return subscribedCache;
    }

    public void setSubscribedCache(Boolean subscribedCache) {
        this.subscribedCache = subscribedCache;
    }
}
