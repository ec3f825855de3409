/*
 * Connects MRAID commands from an interstitial ad to the InterstitialAdActivity that displays it.
 * Close and custom-close requests are posted with runOnUiThread, because they finish the activity
 * or change a view. URL opens go out through an intent, and the result is reported with
 * notifyUrlOpen. Expand and resize do nothing in this full-screen format, and isExpanded is always
 * false. The container's position is taken to fill the app's available display area in dp, while
 * its actual size and size-change events come from the AdOceanAdView.
 */
package com.gemius.sdk.adocean.internal.interstitial;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.billboard.BaseMraidHost;
import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.AdOceanAdView;
import com.gemius.sdk.adocean.internal.common.util.OrientationHelper;
import com.gemius.sdk.adocean.internal.mraid.AdContainerPosition;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.adocean.internal.mraid.OrientationProperties;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.Utils;

class InterstitialMraidHost extends BaseMraidHost {

    @NonNull
    private final InterstitialAdActivity activity;
    @NonNull
    private final AdOceanAdView adView;

    @NonNull
    private final AdDescriptor adDescriptor;

    public InterstitialMraidHost(@NonNull InterstitialAdActivity activity, @NonNull AdOceanAdView adView, @NonNull AdDescriptor adDescriptor, @NonNull MraidHost.Callback callback) {
        super(callback);
        this.activity = activity;
        this.adDescriptor = adDescriptor;
        this.adView = adView;
    }

    @NonNull
    @Override
    protected AdDescriptor getAdDescriptor() {
        return adDescriptor;
    }

    /**
     * Finishing the activity makes its onDestroy broadcast the closed event for this ad.
     */
    @Override
    public void closeWidget() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @Override
    public void openUrl(String url) {
        // opened is the result of sendOpenUrlIntent. notifyUrlOpen receives it together with the
        // URL.
        boolean opened = Utils.sendOpenUrlIntent(activity, url);
        notifyUrlOpen(url, opened);
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public void expand(@Nullable String url, ExpandListener expandListener) {

    }

    @Override
    public void unexpand() {

    }

    @Override
    public void setOrientationProperties(OrientationProperties orientationProperties) {
        // OrientationHelper derives the requested orientation from the ad's properties and the
        // activity.
        activity.setRequestedOrientation(OrientationHelper.getNewOrientation(orientationProperties, activity));
    }

    @Override
    public void resize(ResizeProperties properties, ResizeListener resizeListener) {

    }

    /**
     * true hides the activity's close button so the ad can supply its own, and false shows it
     * again.
     */
    @Override
    public void useCustomClose(final boolean customClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideCloseButton(customClose);
            }
        });
    }

    @Override
    public void unresize() {

    }

    @Override
    public Size getAppAvailableDisplaySizeInDp() {
        return DisplayUtils.getAppAvailableDisplaySize(activity, DisplayUtils.Unit.DP);
    }

    @Override
    public AdContainerPosition getAdContainerCurrentPosition() {
        return getAdContainerDefaultPosition();
    }

    /**
     * An available area of 360 by 640 dp gives a position of (0, 0, 360, 640). The current
     * position returns the same value, since the container never moves.
     */
    @Override
    public AdContainerPosition getAdContainerDefaultPosition() {
        Size fullSize = getAppAvailableDisplaySizeInDp();

        return new AdContainerPosition(0, 0, fullSize.getWidth(), fullSize.getHeight());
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
