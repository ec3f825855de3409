/*
 * Operations the controller asks of the view hosting the ad: closing, opening URLs, orientation,
 * close button, expanding and resizing, plus sizes and positions in DP. Expand and resize report
 * their outcome later through ExpandListener or ResizeListener rather than a return value. The
 * nested Callback reports ad actions keyed by AdDescriptor.
 */
package com.gemius.sdk.adocean.internal.mraid;

import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;
import com.gemius.sdk.internal.utils.Size;

public interface MraidHost {
    void closeWidget();

    void openUrl(String url);

    boolean isExpanded();

    void setOrientationProperties(OrientationProperties orientationProperties);

    void useCustomClose(boolean useCustomClose);

    void expand(@Nullable String url, ExpandListener expandListener);

    void unexpand();

    void resize(ResizeProperties resizeProperties, ResizeListener resizeListener);

    /**
     * Called by close() and before expanding a resized ad.
     */
    void unresize();

    /**
     * Reported to the page as maxSize and used as the limit in resize checks.
     */
    Size getAppAvailableDisplaySizeInDp();

    /**
     * Serialized for getCurrentPosition and used in resize feasibility checks.
     */
    AdContainerPosition getAdContainerCurrentPosition();

    AdContainerPosition getAdContainerDefaultPosition();

    /**
     * Sent as the first sizeChange when the page adds a size listener.
     */
    Size getAdContainerSizeInDp();

    /**
     * The controller registers one listener on load and forwards each change as a sizeChange
     * event.
     */
    void setAdContainerSizeChangeListener(AdContainerSizeChangeListener adContainerSizeChangeListener);

    interface AdContainerSizeChangeListener {
        void onSizeChanged(Size newSizeInDp);
    }

    /**
     * Ad-level notifications carrying an AdDescriptor; DelegatingMraidHostCallback forwards them
     * to a replaceable delegate.
     */
    interface Callback {
        void onExpand(AdDescriptor adDescriptor, String url);

        void onUnexpand(AdDescriptor adDescriptor);

        void onUrlOpen(AdDescriptor adDescriptor, String url, boolean opened);

        void closeWidget(AdDescriptor adDescriptor);
    }
}
