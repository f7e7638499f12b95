// Stand-in for the host platform's event client: talks to the in-process event server registered for the API URL.
package com.garnolor.mmm.external.events.client;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class EventClientImpl implements EventClient {
    private final EventServer server;
    private final String user;

    /**
     * @param apiUrl API URL of the server (names the in-process event server)
     * @param subscriptionUrl websocket URL of the server's subscriptions (not needed in-process)
     * @param user user the client acts as; its own changes can be excluded
     * @param password the user's password (the in-process server does not check it)
     */
    public EventClientImpl(String apiUrl, String subscriptionUrl, String user, String password) {
        this.server = EventServer.forUrl(apiUrl);
        this.user = user;
    }

    @Override
    public CompletableFuture<Subscription> subscribe(SubscriptionParams params, BiConsumer<Subscription, List<Event>> onEvents,
            Runnable onTerminated, Consumer<RuntimeException> onFailure) {
        CompletableFuture<Subscription> f = new CompletableFuture<Subscription>();
        try {
            f.complete(server.connect(params, user, onEvents, onTerminated, onFailure));
        } catch (RuntimeException e) {
            f.completeExceptionally(e);
        }
        return f;
    }

    @Override
    public SubscriptionParams getStatus(UUID subscriptionId) {
        return server.getStatus(subscriptionId);
    }

    @Override
    public void unsubscribe(UUID subscriptionId) {
        server.unsubscribe(subscriptionId);
    }
}
