/*
 * Holds the subscription settings from handler configuration as plain bean properties and converts
 * them into the event client's SubscriptionParams when a subscription is created.
 */
package com.garnolor.adt.notification.config;

import com.garnolor.mmm.external.events.client.SubscriptionParams;

import java.time.Duration;
import java.util.UUID;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class Subscription {
    private String subscriptionId;
    // ackLimit and excludeOwnModifications are primitives and default to 0 and false when unset.
    // chunkSize and chunkMaxDelay are wrappers that stay null, which lets the builder tell an
    // unset value from a zero.
    private int ackLimit;
    private String entityId;
    private String entityAncestorId;
    private String entityType;
    private Integer chunkSize;
    private Long chunkMaxDelay;
    private boolean excludeOwnModifications;


    // Each id string is parsed as a UUID and chunkMaxDelay is read as milliseconds; null fields
    // pass through as null. A malformed id makes UUID.fromString throw IllegalArgumentException.
    public SubscriptionParams toSubscriptionParams() {
        return SubscriptionParams.builder()
                .subscriptionId(asUuid(subscriptionId))
                .ackLimit(ackLimit)
                .entityId(asUuid(entityId))
                .entityAncestorId(asUuid(entityAncestorId))
                .entityType(entityType)
                .chunkSize(chunkSize)
                .chunkMaxDelay(chunkMaxDelay == null ? null : Duration.ofMillis(chunkMaxDelay))
                .excludeOwnModifications(excludeOwnModifications)
                .build();
    }

    private UUID asUuid(String s) {
        return s == null ? null : UUID.fromString(s);
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public int getAckLimit() {
        return ackLimit;
    }

    public void setAckLimit(int ackLimit) {
        this.ackLimit = ackLimit;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityAncestorId() {
        return entityAncestorId;
    }

    public void setEntityAncestorId(String entityAncestorId) {
        this.entityAncestorId = entityAncestorId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Integer getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Integer chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Long getChunkMaxDelay() {
        return chunkMaxDelay;
    }

    public void setChunkMaxDelay(Long chunkMaxDelay) {
        this.chunkMaxDelay = chunkMaxDelay;
    }

    public boolean isExcludeOwnModifications() {
        return excludeOwnModifications;
    }

    public void setExcludeOwnModifications(boolean excludeOwnModifications) {
        this.excludeOwnModifications = excludeOwnModifications;
    }
}
