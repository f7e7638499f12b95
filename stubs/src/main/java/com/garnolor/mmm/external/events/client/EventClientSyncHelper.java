// Stand-in for the host platform's synchronous wrapper of the event client: waits until a subscription is connected.
package com.garnolor.mmm.external.events.client;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class EventClientSyncHelper {
    private static final long TIMEOUT_SECONDS = 30;

    private final EventClient client;

    public EventClientSyncHelper(EventClient client) {
        this.client = client;
    }

    /** Subscribes and waits for the connection; failures come back as runtime exceptions. */
    public Subscription subscribe(SubscriptionParams params, BiConsumer<Subscription, List<Event>> onEvents,
            Runnable onTerminated, Consumer<RuntimeException> onFailure) {
        try {
            return client.subscribe(params, onEvents, onTerminated, onFailure).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException("Subscription not connected within " + TIMEOUT_SECONDS + " s", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while subscribing", e);
        }
    }
}
