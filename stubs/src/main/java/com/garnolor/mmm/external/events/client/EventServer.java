// Stand-in for the host platform's event server, in-process: durable subscriptions by id that filter, chunk and deliver events and honour acks and ack limits.
package com.garnolor.mmm.external.events.client;

import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * One server per API URL ({@link #forUrl}); changes are published with {@link #publish}. A subscription
 * collects the matching events published after it was made, also while no client is connected. A
 * connected client gets them in batches of at most chunkSize events (waiting up to chunkMaxDelay for a
 * batch to fill), and never more than ackLimit events delivered but not acked; events not acked when a
 * connection ends are delivered again on the next connection.
 */
public final class EventServer {
    private static final Map<String, EventServer> SERVERS = new ConcurrentHashMap<String, EventServer>();

    private final Map<UUID, SubscriptionQueue> subscriptions = new ConcurrentHashMap<UUID, SubscriptionQueue>();
    private long lastEventId;

    private EventServer() {
    }

    /** The event server of the API URL (made on first use). */
    public static EventServer forUrl(String apiUrl) {
        return SERVERS.computeIfAbsent(apiUrl.trim(), k -> new EventServer());
    }

    /** Publishes a change; it gets the next event id and the current time. */
    public synchronized Event publish(UUID entityId, String entityType, String entityStatus, List<UUID> entityAncestorIds, String author) {
        Event e = new Event(++lastEventId, OffsetDateTime.now(), entityId, entityType, entityStatus, entityAncestorIds, author);
        for (SubscriptionQueue q : subscriptions.values()) {
            q.offer(e);
        }
        return e;
    }

    synchronized Subscription connect(SubscriptionParams params, String user, BiConsumer<Subscription, List<Event>> onEvents,
            Runnable onTerminated, Consumer<RuntimeException> onFailure) {
        UUID id = params.getSubscriptionId() != null ? params.getSubscriptionId() : UUID.randomUUID();
        SubscriptionQueue q = subscriptions.get(id);
        if (q == null) {
            q = new SubscriptionQueue(id);
            subscriptions.put(id, q);
        }
        return q.connect(params, user, onEvents, onTerminated, onFailure);
    }

    SubscriptionParams getStatus(UUID id) {
        SubscriptionQueue q = subscriptions.get(id);
        return q == null ? null : q.getParams();
    }

    void unsubscribe(UUID id) {
        SubscriptionQueue q = subscriptions.remove(id);
        if (q != null) {
            q.terminate();
        }
    }

    private static final class SubscriptionQueue {
        private final UUID id;
        private final Deque<Event> pending = new ArrayDeque<Event>();
        private final Deque<Long> arrivals = new ArrayDeque<Long>();
        private final Deque<Event> unacked = new ArrayDeque<Event>();
        private SubscriptionParams params;
        private String user;
        private Connection connection;

        SubscriptionQueue(UUID id) {
            this.id = id;
        }

        synchronized SubscriptionParams getParams() {
            return params;
        }

        synchronized void offer(Event e) {
            if (params != null && matches(e)) {
                pending.addLast(e);
                arrivals.addLast(System.currentTimeMillis());
                notifyAll();
            }
        }

        private boolean matches(Event e) {
            if (params.getEntityId() != null && !params.getEntityId().equals(e.getEntityId())) {
                return false;
            }
            if (params.getEntityAncestorId() != null && !e.getEntityAncestorIds().contains(params.getEntityAncestorId())) {
                return false;
            }
            if (params.getEntityType() != null && !params.getEntityType().equalsIgnoreCase(e.getEntityType())) {
                return false;
            }
            return !(params.isExcludeOwnModifications() && user != null && user.equals(e.getAuthor()));
        }

        synchronized Subscription connect(SubscriptionParams params, String user, BiConsumer<Subscription, List<Event>> onEvents,
                Runnable onTerminated, Consumer<RuntimeException> onFailure) {
            if (connection != null) {
                throw new IllegalStateException("Subscription " + id + " is already connected");
            }
            this.params = params;
            this.user = user;
            // delivered but not acked: delivered again, first
            while (!unacked.isEmpty()) {
                pending.addFirst(unacked.removeLast());
                arrivals.addFirst(0L);
            }
            connection = new Connection(this, onEvents, onTerminated, onFailure);
            Thread t = new Thread(connection, "EventDelivery-" + id);
            t.setDaemon(true);
            t.start();
            return connection;
        }

        synchronized void ack(long eventId) {
            while (!unacked.isEmpty() && unacked.peekFirst().getId() <= eventId) {
                unacked.removeFirst();
            }
            notifyAll();
        }

        synchronized void disconnect(Connection c) {
            if (connection == c) {
                connection = null;
                notifyAll();
            }
        }

        synchronized void terminate() {
            if (connection != null) {
                connection.closedByServer = true;
                connection = null;
                notifyAll();
            }
        }

        /** Waits for the next batch for the connection; null once it is no longer connected. */
        synchronized List<Event> nextBatch(Connection c) throws InterruptedException {
            while (true) {
                if (connection != c) {
                    return null;
                }
                int room = params.getAckLimit() > 0 ? params.getAckLimit() - unacked.size() : Integer.MAX_VALUE;
                int size = params.getChunkSize() != null && params.getChunkSize() > 0 ? params.getChunkSize() : Integer.MAX_VALUE;
                int max = Math.min(room, size);
                if (pending.isEmpty() || max <= 0) {
                    wait();
                    continue;
                }
                if (pending.size() < max && params.getChunkMaxDelay() != null) {
                    long due = arrivals.peekFirst() + params.getChunkMaxDelay().toMillis();
                    long now = System.currentTimeMillis();
                    if (now < due) {
                        wait(due - now);
                        continue;
                    }
                }
                int n = Math.min(max, pending.size());
                List<Event> batch = new ArrayList<Event>(n);
                for (int i = 0; i < n; i++) {
                    Event e = pending.removeFirst();
                    arrivals.removeFirst();
                    unacked.addLast(e);
                    batch.add(e);
                }
                return batch;
            }
        }
    }

    private static final class Connection implements Subscription, Runnable {
        private final SubscriptionQueue queue;
        private final BiConsumer<Subscription, List<Event>> onEvents;
        private final Runnable onTerminated;
        private final Consumer<RuntimeException> onFailure;
        private volatile boolean closedByServer;

        Connection(SubscriptionQueue queue, BiConsumer<Subscription, List<Event>> onEvents, Runnable onTerminated,
                Consumer<RuntimeException> onFailure) {
            this.queue = queue;
            this.onEvents = onEvents;
            this.onTerminated = onTerminated;
            this.onFailure = onFailure;
        }

        @Override
        public UUID getId() {
            return queue.id;
        }

        @Override
        public void ack(long eventId) {
            queue.ack(eventId);
        }

        @Override
        public void cancel() {
            queue.disconnect(this);
        }

        @Override
        public void run() {
            try {
                List<Event> batch;
                while ((batch = queue.nextBatch(this)) != null) {
                    try {
                        onEvents.accept(this, batch);
                    } catch (RuntimeException e) {
                        queue.disconnect(this);
                        onFailure.accept(e);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                queue.disconnect(this);
                return;
            }
            if (closedByServer) {
                onTerminated.run();
            }
        }
    }
}
