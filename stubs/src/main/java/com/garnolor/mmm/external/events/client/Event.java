// Stand-in for the host platform's change event: one change of an entity, numbered by the event server.
package com.garnolor.mmm.external.events.client;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Event {
    private final long id;
    private final OffsetDateTime timestamp;
    private final UUID entityId;
    private final String entityType;
    private final String entityStatus;
    private final List<UUID> entityAncestorIds;
    private final String author;

    public Event(long id, OffsetDateTime timestamp, UUID entityId, String entityType, String entityStatus,
            List<UUID> entityAncestorIds, String author) {
        this.id = id;
        this.timestamp = timestamp;
        this.entityId = entityId;
        this.entityType = entityType;
        this.entityStatus = entityStatus;
        this.entityAncestorIds = entityAncestorIds == null ? Collections.<UUID>emptyList() : entityAncestorIds;
        this.author = author;
    }

    /** Sequence number given by the event server; acks refer to it. */
    public long getId() {
        return id;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityStatus() {
        return entityStatus;
    }

    /** Ids of the entities the changed entity lies under. */
    public List<UUID> getEntityAncestorIds() {
        return entityAncestorIds;
    }

    /** User who made the change. */
    public String getAuthor() {
        return author;
    }

    @Override
    public String toString() {
        return "Event[" + id + "," + entityType + "," + entityId + "," + entityStatus + "]";
    }
}
