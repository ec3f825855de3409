/*
 * Enumerates stream event categories and renders each as a lower-case parameter, with BUFFER as
 * "buffering".
 */
package com.gemius.sdk.stream.internal;

import java.util.Locale;

public enum EventCategory {
    STREAMCONTENT, STREAMSPOT, PROGRAMSTART, START, PLAY, CONTINUE, PAUSE, STOP, CLOSE, BUFFER, BREAK, SEEK, COMPLETE, SKIP, NEXT, PREV;

    public String getParameterString() {
        if (this == BUFFER) {
            return "buffering";
        }
        // Locale.ROOT keeps the result independent of the device locale, so PLAY gives "play".
        return toString().toLowerCase(Locale.ROOT);
    }
}
