/*
 * Builds the full-screen ad view for the interstitial activity and connects it to an MRAID
 * controller created with the interstitial placement type. The constructor wires the view, host
 * and controller in both directions: the controller runs JavaScript through the view's executor,
 * and the view passes MRAID calls back to the controller. When the view reports a load, the
 * controller is told first and the base renderer's listeners second. Visibility, close and
 * back-press events go straight to the controller, and the expanded state is read from the host.
 */
package com.gemius.sdk.adocean.internal.interstitial;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.AdOceanAdView;
import com.gemius.sdk.adocean.internal.common.Dimensions;
import com.gemius.sdk.adocean.internal.common.OnAdLoadedListener;
import com.gemius.sdk.adocean.internal.mraid.DelegatingMraidHostCallback;
import com.gemius.sdk.adocean.internal.mraid.MraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidControllerFactory;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.adocean.internal.renderer.BaseAdRenderer;

/**
 * Renderer for a full-screen ad shown inside InterstitialAdActivity, driving an MRAID controller
 * with the interstitial placement type.
 */
public class AdOceanInterstitialAdRenderer extends BaseAdRenderer {

    private final MraidController mraidController;
    private final MraidHost mraidHost;
    private final AdOceanAdView adView;

    /**
     * Exists before the constructor runs, so the host can be given it at once;
     * setMraidHostCallback later only replaces its delegate, and the host never has to be rebuilt.
     */
    private final DelegatingMraidHostCallback delegatingMraidHostCallback = new DelegatingMraidHostCallback();

    public AdOceanInterstitialAdRenderer(@NonNull InterstitialAdActivity interstitialAdActivity,
                                         @NonNull AdDescriptor adDescriptor,
                                         @NonNull MraidControllerFactory mraidControllerFactory,
                                         @Nullable Dimensions browserModalDimensions) {
        super(adDescriptor);
        adView = new AdOceanAdView(interstitialAdActivity, adDescriptor, browserModalDimensions);

        mraidHost = new InterstitialMraidHost(interstitialAdActivity, adView, adDescriptor, delegatingMraidHostCallback);
        mraidController = mraidControllerFactory.createMraidController(
                MraidController.PlacementType.INTERSTITIAL, mraidHost, interstitialAdActivity);
        mraidController.setMraidJavascriptExecutor(adView.getMraidJavaScriptExecutor());
        adView.setJsMraidController(mraidController);

        adView.setOnAdLoadedListener(new OnAdLoadedListener() {
            @Override
            public void onAdLoaded(AdDescriptor adDescriptor) {
                // The controller learns of the load before notifyAdLoaded reaches the renderer's
                // listeners.
                mraidController.onLoaded();
                notifyAdLoaded();
            }
        });
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public AdDescriptor getAdDescriptor() {
        return adView.getAdDescriptor();
    }

    @Override
    public void load() {
        // Any Throwable from loading, Errors included, becomes an error notification carrying only
        // its message, which may be null, and is not rethrown.
        try {
            adView.load();
        } catch (Throwable e) {
            notifyError(e.getMessage());
        }
    }

    @Override
    public void onAdVisibilityChanged(boolean isVisible) {
        mraidController.setIsAdVisible(isVisible);
    }

    @Override
    public void onAdClosed() {
        mraidController.onClosed();
    }

    @Override
    public boolean onBackPressed() {
        // The result comes entirely from the controller, so back handling is decided there.
        return mraidController.onBackPressed();
    }

    @Override
    public boolean isExpanded() {
        return mraidHost.isExpanded();
    }

    public void setMraidHostCallback(MraidHost.Callback callback) {
        delegatingMraidHostCallback.delegate = callback;
    }

    public void setWebViewLayerType(@Nullable Integer webViewLayerType) {
        adView.setWebViewLayerType(webViewLayerType);
    }

    @VisibleForTesting
    MraidController getMraidController() {
        return mraidController;
    }
}
