/*
 * Bridges MRAID calls from an inline billboard creative to its AdOceanAdView. Size, position,
 * expand, resize and their undo go to the view, while closing and opened URLs are reported through
 * the BaseMraidHost callback. The only state kept here is the expanded flag. It is set when the
 * view reports a successful expand and cleared on unexpand. Orientation and custom-close requests
 * are accepted and ignored.
 */
package com.gemius.sdk.adocean.internal.billboard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.AdOceanAdView;
import com.gemius.sdk.adocean.internal.mraid.AdContainerPosition;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.adocean.internal.mraid.OrientationProperties;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandException;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.Utils;

/**
 * MRAID host for an inline billboard ad: expand and resize act on the {@link AdOceanAdView}, and
 * closing the widget is handed to the callback.
 */
class BillboardMraidHost extends BaseMraidHost {

    @NonNull
    private final AdOceanAdView adView;

    /**
     * Read by isExpanded without a lock; volatile makes each write from the expand callback or
     * unexpand visible to other threads.
     */
    private volatile boolean expanded;

    public BillboardMraidHost(@NonNull AdOceanAdView adView, @NonNull MraidHost.Callback callback) {
        super(callback);
        this.adView = adView;
    }

    @NonNull
    @Override
    protected AdDescriptor getAdDescriptor() {
        // Taken from the view on every call rather than stored here.
        return adView.getAdDescriptor();
    }

    @Override
    public void closeWidget() {
        // Passes the view's descriptor to the callback; neither the view nor the expanded flag is
        // changed here.
        callback.closeWidget(getAdDescriptor());
    }

    @Override
    public void openUrl(String url) {
        // The URL and whether the open intent could be sent are both reported, on success and on
        // failure alike.
        boolean opened = Utils.sendOpenUrlIntent(adView.getContext(), url);
        notifyUrlOpen(url, opened);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setOrientationProperties(OrientationProperties orientationProperties) {
        // An inline ad does not change the host activity's orientation.
    }

    @Override
    public void useCustomClose(boolean useCustomClose) {
        // The expanded and resized views always show the SDK's close button.
    }

    /**
     * The flag is set and the callback told before the listener, so the callback already sees
     * isExpanded() as true.
     */
    @Override
    public void expand(@Nullable final String url, final ExpandListener expandListener) {
        // Wraps the caller's listener. Only success changes state; an error or a close-button
        // click is passed straight through and leaves expanded as it was.
        adView.expand(url, new ExpandListener() {
            @Override
            public void onExpandSuccess() {
                expanded = true;
                notifyExpand(url);
                expandListener.onExpandSuccess();
            }

            @Override
            public void onExpandError(ExpandException expandException) {
                expandListener.onExpandError(expandException);
            }

            @Override
            public void onCloseButtonClick() {
                expandListener.onCloseButtonClick();
            }
        });
    }

    @Override
    public void unexpand() {
        // The view is collapsed before the flag is cleared and the callback told; the flag is
        // cleared even if no expand had succeeded.
        adView.unexpand();
        expanded = false;
        notifyUnexpand();
    }

    @Override
    public void resize(ResizeProperties resizeProperties, ResizeListener resizeListener) {
        // Resize keeps no state here: the listener gets the view's outcome directly and isExpanded
        // is not affected.
        adView.resize(resizeProperties, resizeListener);
    }

    @Override
    public void unresize() {
        adView.unresize();
    }

    @Override
    public Size getAppAvailableDisplaySizeInDp() {
        // Measured in dp starting from the ad view itself rather than from an activity.
        return DisplayUtils.getAppAvailableDisplaySize(adView, DisplayUtils.Unit.DP);
    }

    @Override
    public AdContainerPosition getAdContainerCurrentPosition() {
        return adView.getAdContainerCurrentPosition();
    }

    @Override
    public AdContainerPosition getAdContainerDefaultPosition() {
        return adView.getAdContainerDefaultPosition();
    }

    @Override
    public Size getAdContainerSizeInDp() {
        return adView.getAdContainerSizeInDp();
    }

    @Override
    public void setAdContainerSizeChangeListener(MraidHost.AdContainerSizeChangeListener adContainerSizeChangeListener) {
        adView.setSizeChangeListener(adContainerSizeChangeListener);
    }
}
