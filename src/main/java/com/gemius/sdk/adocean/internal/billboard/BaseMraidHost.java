/*
 * Shared base for MRAID hosts that turns host events into calls on a fixed callback, tagging each
 * with the ad descriptor supplied by the subclass, and forwards container size changes to an
 * optional listener.
 */
package com.gemius.sdk.adocean.internal.billboard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.internal.utils.Size;

/**
 * Base implementation of {@link MraidHost}.
 */
public abstract class BaseMraidHost implements MraidHost {

    @NonNull
    protected final Callback callback;
    private AdContainerSizeChangeListener adContainerSizeChangeListener;

    public BaseMraidHost(@NonNull Callback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when no listener has been set; the size is passed through unchanged, in dp.
     */
    public void notifyAdContainerSizeChangeListener(Size newSizeInDp) {
        if (adContainerSizeChangeListener != null)
            adContainerSizeChangeListener.onSizeChanged(newSizeInDp);
    }

    @Override
    public void setAdContainerSizeChangeListener(AdContainerSizeChangeListener adContainerSizeChangeListener) {
        // A later call replaces the earlier listener, and passing null stops notifications.
        this.adContainerSizeChangeListener = adContainerSizeChangeListener;
    }

    protected void notifyUrlOpen(String url, boolean opened) {
        callback.onUrlOpen(getAdDescriptor(), url, opened);
    }

    @NonNull
    protected abstract AdDescriptor getAdDescriptor();

    protected void notifyExpand(@Nullable String url) {
        callback.onExpand(getAdDescriptor(), url);
    }

    protected void notifyUnexpand() {
        callback.onUnexpand(getAdDescriptor());
    }
}
