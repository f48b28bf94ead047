/*
 * Carries one change set for queue agents, with full status objects for agents added or updated
 * and only string identifiers for agents removed. All three lists start empty, so a diff that
 * touches one group still returns empty lists for the other two.
 */
package com.galvevik.vera.grid.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * Define queue agent differential.
 */
public class QueueAgentDiff {

    private List<QueueAgentStatus> added = new ArrayList<>();
    private List<QueueAgentStatus> updated = new ArrayList<>();
    private List<String> removed = new ArrayList<>();

    public List<QueueAgentStatus> getAdded() {
        return added;
    }

    public void setAdded(List<QueueAgentStatus> added) {
        this.added = added;
    }

    public List<QueueAgentStatus> getUpdated() {
        return updated;
    }

    public void setUpdated(List<QueueAgentStatus> updated) {
        this.updated = updated;
    }

    public List<String> getRemoved() {
        return removed;
    }

    public void setRemoved(List<String> removed) {
        this.removed = removed;
    }
}
