/*
 * Gson model of a diff result that groups updated, removed and added entries, each typed
 * separately by U, R and A, together with a no_diff marker.
 */
package com.galvevik.vera.grid;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiffOperation<A, U, R> {

    /**
     * Each list stays null when its key is absent from the JSON.
     */
    private List<DiffOperationData<U>> updated;
    private List<R> removed;
    private List<DiffOperationData<A>> added;

    /**
     * Mapped from the JSON key no_diff; because the type is Object, any JSON shape is accepted.
     */
    @SerializedName("no_diff")
    private Object noDiff;

    public List<DiffOperationData<U>> getUpdated() {
        return updated;
    }

    public void setUpdated(List<DiffOperationData<U>> updated) {
        this.updated = updated;
    }

    public List<R> getRemoved() {
        return removed;
    }

    public void setRemoved(List<R> removed) {
        this.removed = removed;
    }

    public List<DiffOperationData<A>> getAdded() {
        return added;
    }

    public void setAdded(List<DiffOperationData<A>> added) {
        this.added = added;
    }

    public void setNoDiff(Object noDiff) {
        this.noDiff = noDiff;
    }

    public Object getNoDiff() {
        return noDiff;
    }
}
