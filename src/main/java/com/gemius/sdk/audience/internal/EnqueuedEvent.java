/*
 * Wraps a queued audience event together with the time it was queued. The event is stored as a
 * clone where possible. Equality and hashing use both fields, so the queue's duplicate check
 * matches only the same event with the same millisecond. The nested comparator sorts oldest first.
 */
package com.gemius.sdk.audience.internal;

import androidx.annotation.NonNull;

import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.internal.log.SDKLog;

class EnqueuedEvent {


    // Orders events earliest-first by creation time.
    public static class Comparator implements java.util.Comparator<EnqueuedEvent> {
        @Override
        public int compare(EnqueuedEvent o1, EnqueuedEvent o2) {
            // Compares with explicit branches rather than subtracting, because a long difference
            // cast to int could overflow and flip the sign.
            return o1.createdTime < o2.createdTime ? -1 : o1.createdTime == o2.createdTime ? 0 : 1;
        }
    }

    long createdTime;
    BaseEvent event;


    EnqueuedEvent(BaseEvent ev) {
        this(ev, System.currentTimeMillis());
    }

    EnqueuedEvent(BaseEvent ev, long createdTime) {
        try {
            // Cloning means later changes the caller makes to its event do not alter the queued
            // copy. If cloning is unsupported, the caller's object is shared instead.
            event = (BaseEvent) ev.clone();
            this.createdTime = createdTime;
        } catch (CloneNotSupportedException e) {
            SDKLog.w("Cannot clone enqueued event", e);
            event = ev;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "EnqueuedEvent{" +
                "createdTime=" + createdTime +
                ", event=" + event +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EnqueuedEvent)) return false;

        EnqueuedEvent that = (EnqueuedEvent) o;

        if (createdTime != that.createdTime) return false;
        return event != null ? event.equals(that.event) : that.event == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XOR-ing its high and low halves, then mixes in the
        // event hash with the usual factor of 31.
        int result = (int) (createdTime ^ (createdTime >>> 32));
        result = 31 * result + (event != null ? event.hashCode() : 0);
        return result;
    }
}
