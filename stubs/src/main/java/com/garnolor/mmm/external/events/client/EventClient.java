// Stand-in for the host platform's event client: subscribes to an event server's change events.
package com.garnolor.mmm.external.events.client;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface EventClient {

    /**
     * Connects to the subscription (made when new); events come to {@code onEvents} in batches,
     * {@code onTerminated} runs when the server closes the connection and {@code onFailure} when it breaks.
     */
    CompletableFuture<Subscription> subscribe(SubscriptionParams params, BiConsumer<Subscription, List<Event>> onEvents,
            Runnable onTerminated, Consumer<RuntimeException> onFailure);

    /** @return the parameters of the subscription, or null when the server has no such subscription */
    SubscriptionParams getStatus(UUID subscriptionId);

    /** Removes the subscription from the server. */
    void unsubscribe(UUID subscriptionId);
}
