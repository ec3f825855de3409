/*
 * Renders an AdOcean billboard ad into an AdOceanAdView and ties it to an MRAID controller. The
 * constructor wires the view, host and controller together. load then starts the view, and when
 * the view reports the ad loaded, the controller is told first and listeners are notified second.
 * Visibility, close and back-press events are forwarded to the controller, and the expanded-state
 * query goes to the host. The host's callback can be set after construction through a delegating
 * callback.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.content.Context;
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
import com.gemius.sdk.internal.errorreport.ErrorReporter;

/**
 * Billboard adRenderer which renders ad to {@link AdOceanAdView}.
 */
public class AdOceanBannerAdRenderer extends BaseAdRenderer {

    private final AdOceanAdView adView;
    private final MraidController mraidController;
    private final MraidHost mraidHost;
    /**
     * Created at field initialization so the host can be given a callback before the caller
     * supplies the real one through setMraidHostCallback.
     */
    private final DelegatingMraidHostCallback delegatingMraidHostCallback = new DelegatingMraidHostCallback();
    private final ErrorReporter errorReporter;

    public AdOceanBannerAdRenderer(@NonNull Context context,
                                   @NonNull AdDescriptor adDescriptor,
                                   @NonNull MraidControllerFactory mraidControllerFactory,
                                   @Nullable Dimensions dimensions,
                                   ErrorReporter errorReporter) {
        super(adDescriptor);
        this.errorReporter = errorReporter;
        adView = new AdOceanAdView(context, adDescriptor, dimensions);

        mraidHost = new BillboardMraidHost(adView, delegatingMraidHostCallback);
        mraidController = mraidControllerFactory.createMraidController(MraidController.PlacementType.BILLBOARD, mraidHost, context);
        // The controller sends JavaScript through the view's executor, and the view routes MRAID
        // calls back to the controller, so both directions are set before load.
        mraidController.setMraidJavascriptExecutor(adView.getMraidJavaScriptExecutor());
        adView.setJsMraidController(mraidController);
        adView.setOnAdLoadedListener(new OnAdLoadedListener() {

            @Override
            public void onAdLoaded(AdDescriptor adDescriptor) {
                // Failures while finishing the load are reported as fatal and then rethrown rather
                // than swallowed.
                try {
                    mraidController.onLoaded();
                    notifyAdLoaded();
                } catch (Throwable t) {
                    errorReporter.reportFatalError(t);
                    throw t;
                }
            }
        });
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void load() {
        // Unlike load completion, a failure while starting the load is turned into an error
        // notification with the throwable's message, which can be null.
        try {
            adView.load();
        } catch (Throwable t) {
            notifyError(t.getMessage());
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
        return mraidController.onBackPressed();
    }

    @Override
    public boolean isExpanded() {
        // Expanded state is read from the host, not the controller.
        return mraidHost.isExpanded();
    }

    public void setMraidHostCallback(MraidHost.Callback mraidHostCallback) {
        delegatingMraidHostCallback.delegate = mraidHostCallback;
    }

    public void setWebViewLayerType(@Nullable Integer webViewLayerType) {
        adView.setWebViewLayerType(webViewLayerType);
    }

    @VisibleForTesting
    MraidController getMraidController() {
        return mraidController;
    }
}
