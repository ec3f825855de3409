/*
 * Renders a billboard ad through an AdMob AdView made by the injected factory. load takes the unit
 * id and size from the ad response, attaches a listener and starts the request. The listener
 * reports loaded, no-ad or error through the base renderer's notify methods. Visibility changes
 * resume or pause the AdView, and closing destroys it. Back presses are never consumed, and the ad
 * never counts as expanded.
 */
package com.gemius.sdk.adocean.internal.billboard.admob;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.communication.dto.AdResponse;
import com.gemius.sdk.adocean.internal.renderer.BaseAdRenderer;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Billboard adRenderer which renders an AdMob banner for the ad unit id of the response. Must be
 * loaded on the main thread.
 */
public class AdMobBannerAdRenderer extends BaseAdRenderer {

    private static final String TAG = "AdMobBannerAdRenderer";

    private final AdView adView;
    private final ErrorReporter errorReporter;

    public AdMobBannerAdRenderer(@NonNull Context context,
                                 @NonNull AdDescriptor adDescriptor,
                                 ErrorReporter errorReporter,
                                 @NonNull AdMobViewFactory adMobViewFactory) {
        super(adDescriptor);
        this.errorReporter = errorReporter;
        // Created in the constructor, so getAdView returns the same view before and after load.
        adView = adMobViewFactory.createAdView(context);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    /**
     * A no-fill result is reported as no ad; every other AdMob error is reported as an error.
     */
    @Override
    public void load() {
        AdResponse response = getAdDescriptor().getResponse();
        String adUnitId = response.getAdMobAdUnitId();
        SDKLog.v(TAG, "Loading AdMob ad, adUnitId: " + adUnitId);
        // A null or empty unit id stops before the view is configured: the error is reported and
        // no request is made.
        if (TextUtils.isEmpty(adUnitId)) {
            notifyError("Cannot use Google AdMob. Reason: null or empty ad unit id.");
            return;
        }

        adView.setAdUnitId(adUnitId);
        // AdSize takes the response's width and height as dp values.
        adView.setAdSize(new AdSize(response.getWidth(), response.getHeight()));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                try {
                    notifyAdLoaded();
                } catch (Throwable t) {
                    errorReporter.reportFatalError(t);
                    throw t;
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                try {
                    // E.g. ERROR_CODE_NO_FILL becomes notifyNoAd with the error's text, while any
                    // other code, such as a network error, goes to notifyError.
                    if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                        notifyNoAd(loadAdError.toString());
                    } else {
                        notifyError(loadAdError.toString());
                    }
                } catch (Throwable t) {
                    errorReporter.reportFatalError(t);
                    throw t;
                }
            }
        });
        // The listener is attached before loadAd, so a result cannot arrive without it.
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onAdVisibilityChanged(boolean visible) {
        if (visible) {
            adView.resume();
        } else {
            adView.pause();
        }
    }

    @Override
    public void onAdClosed() {
        adView.destroy();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }
}
