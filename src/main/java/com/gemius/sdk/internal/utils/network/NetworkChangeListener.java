package com.gemius.sdk.internal.utils.network;

/**
 * Implementations should tolerate repeated calls with no real change in availability.
 */
public interface NetworkChangeListener {

    /**
     * Called on each network availability change. Might be called as well when network was available and
     * still is.
     */
    void onNetworkAvailabilityChanged();
}
