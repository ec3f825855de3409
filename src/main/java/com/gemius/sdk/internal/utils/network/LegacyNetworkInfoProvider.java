/*
 * Reports network changes by registering a broadcast receiver for the connectivity-change action
 * between enable and disable. Each received broadcast calls the listener given to setListener, if
 * one is set, and the intent itself is never read.
 */
package com.gemius.sdk.internal.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Network availability checker based on the connectivity change broadcast
 */
public class LegacyNetworkInfoProvider implements NetworkInfoProvider {

    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before a listener is set, or after it is set to null, are
            // dropped.
            if (listener != null) {
                listener.onNetworkAvailabilityChanged();
            }
        }
    };
    private NetworkChangeListener listener;

    @Override
    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    public void enable(Context context) {
        IntentFilter networkStateFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(networkStateReceiver, networkStateFilter);
    }

    public void disable(Context context) {
        context.unregisterReceiver(networkStateReceiver);
    }
}
