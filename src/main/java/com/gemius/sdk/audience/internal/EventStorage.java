/*
 * Defines two serializable holders for pending events: a wrapper around a queue, and a queue entry
 * pairing a cloned event with its creation time.
 */
package com.gemius.sdk.audience.internal;

import com.gemius.sdk.audience.BaseEvent;

import java.io.Serializable;
import java.util.Queue;

abstract class EventStorage {

    final static class PendingEventQueue implements Serializable {

        private static final long serialVersionUID = 1L;
        public Queue<TimestampedEvent> events;

        public PendingEventQueue(Queue<TimestampedEvent> events) {
            super();
            this.events = events;
        }
    }

    final static class TimestampedEvent implements Serializable {

        private static final long serialVersionUID = 1L;
        long timestamp;
        BaseEvent event;

        TimestampedEvent(BaseEvent event) {
            try {
                // Cloning keeps later changes to the caller's event out of the stored copy; if
                // cloning fails, the original object is kept and timestamp stays 0.
                this.event = (BaseEvent) event.clone();
                this.timestamp = System.currentTimeMillis();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                this.event = event;
            }

        }
    }

}
