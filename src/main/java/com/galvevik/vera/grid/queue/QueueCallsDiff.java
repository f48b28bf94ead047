/*
 * Carries the change in a queue's active call count as two separate counters, one for calls added
 * and one for calls removed.
 */
package com.galvevik.vera.grid.queue;

/**
 * Define Queue caller differential entity.
 */
public class QueueCallsDiff {

    /**
     * Both counts start at zero; a net change is added minus removed, so 3 added and 1 removed is
     * a net rise of 2.
     */
    private int activeCallsCountAdded = 0;
    private int activeCallsCountRemoved = 0;

    public int getActiveCallsCountAdded() {
        return activeCallsCountAdded;
    }

    public void setActiveCallsCountAdded(int activeCallsCountAdded) {
        this.activeCallsCountAdded = activeCallsCountAdded;
    }

    public int getActiveCallsCountRemoved() {
        return activeCallsCountRemoved;
    }

    public void setActiveCallsCountRemoved(int activeCallsCountRemoved) {
        this.activeCallsCountRemoved = activeCallsCountRemoved;
    }
}
