// Stand-in for the host platform's subscription parameters: which events a subscription gets and how they are delivered.
package com.garnolor.mmm.external.events.client;

import java.time.Duration;
import java.util.UUID;

public class SubscriptionParams {
    private UUID subscriptionId;
    private int ackLimit;
    private UUID entityId;
    private UUID entityAncestorId;
    private String entityType;
    private Integer chunkSize;
    private Duration chunkMaxDelay;
    private boolean excludeOwnModifications;

    public static Builder builder() {
        return new Builder();
    }

    /** Id of the (durable) subscription; null asks the server for a new one. */
    public UUID getSubscriptionId() {
        return subscriptionId;
    }

    /** Most events delivered but not yet acked; 0 for no limit. */
    public int getAckLimit() {
        return ackLimit;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public UUID getEntityAncestorId() {
        return entityAncestorId;
    }

    public String getEntityType() {
        return entityType;
    }

    /** Most events in one delivery; null for no limit. */
    public Integer getChunkSize() {
        return chunkSize;
    }

    /** How long a delivery may wait for its chunk to fill; null to deliver at once. */
    public Duration getChunkMaxDelay() {
        return chunkMaxDelay;
    }

    /** When set, changes made by the subscribing user are not delivered. */
    public boolean isExcludeOwnModifications() {
        return excludeOwnModifications;
    }

    /** Builds subscription parameters. */
    public static class Builder {
        private final SubscriptionParams p = new SubscriptionParams();

        public Builder subscriptionId(UUID subscriptionId) {
            p.subscriptionId = subscriptionId;
            return this;
        }

        public Builder ackLimit(int ackLimit) {
            p.ackLimit = ackLimit;
            return this;
        }

        public Builder entityId(UUID entityId) {
            p.entityId = entityId;
            return this;
        }

        public Builder entityAncestorId(UUID entityAncestorId) {
            p.entityAncestorId = entityAncestorId;
            return this;
        }

        public Builder entityType(String entityType) {
            p.entityType = entityType;
            return this;
        }

        public Builder chunkSize(Integer chunkSize) {
            p.chunkSize = chunkSize;
            return this;
        }

        public Builder chunkMaxDelay(Duration chunkMaxDelay) {
            p.chunkMaxDelay = chunkMaxDelay;
            return this;
        }

        public Builder excludeOwnModifications(boolean excludeOwnModifications) {
            p.excludeOwnModifications = excludeOwnModifications;
            return this;
        }

        public SubscriptionParams build() {
            SubscriptionParams r = new SubscriptionParams();
            r.subscriptionId = p.subscriptionId;
            r.ackLimit = p.ackLimit;
            r.entityId = p.entityId;
            r.entityAncestorId = p.entityAncestorId;
            r.entityType = p.entityType;
            r.chunkSize = p.chunkSize;
            r.chunkMaxDelay = p.chunkMaxDelay;
            r.excludeOwnModifications = p.excludeOwnModifications;
            return r;
        }
    }
}
