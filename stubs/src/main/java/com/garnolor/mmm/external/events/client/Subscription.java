// Stand-in for the host platform's live subscription: a connection that receives events until cancelled.
package com.garnolor.mmm.external.events.client;

import java.util.UUID;

public interface Subscription {

    UUID getId();

    /** Acknowledges every delivered event up to and including {@code eventId}. */
    void ack(long eventId);

    /** Closes the connection; the subscription itself stays on the server and keeps collecting events. */
    void cancel();
}
