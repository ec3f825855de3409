package com.gemius.sdk;

import android.content.Context;

import com.gemius.sdk.internal.Dependencies;

/**
 * Main entry point of Gemius SDK used to initialize SDK components.
 */
public final class GemiusSdk {
    private GemiusSdk() {

    }

    /**
     * Initializes Gemius SDK according to provided context.
     *
     * @param context application Context object
     */
    public static void init(Context context) {
        // Only initializes Dependencies; calling it again is harmless as far as this method goes.
        Dependencies.init(context); // triggers the sdk context initialization
    }
}
