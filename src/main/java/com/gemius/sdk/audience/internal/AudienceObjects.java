/*
 * Groups serializable data holders; its single holder, marked deprecated, wraps a queue of
 * EnqueuedEvent in a Serializable object.
 */
package com.gemius.sdk.audience.internal;

import java.io.Serializable;
import java.util.Queue;

/**
 * A collection of serializable data holder classes.
 */
abstract class AudienceObjects {

    @Deprecated
    static class SerializableQueue implements Serializable {

        private static final long serialVersionUID = 1L;

        public final Queue<EnqueuedEvent> queue;

        public SerializableQueue(Queue<EnqueuedEvent> queue) {
            this.queue = queue;
        }
    }
}
