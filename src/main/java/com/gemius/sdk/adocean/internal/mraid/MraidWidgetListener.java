/*
 * Lifecycle signals from the ad widget, driving controller state and events.
 */
package com.gemius.sdk.adocean.internal.mraid;

public interface MraidWidgetListener {
    void onClosed();

    void onLoaded();

    void setIsAdVisible(boolean visible);
}
