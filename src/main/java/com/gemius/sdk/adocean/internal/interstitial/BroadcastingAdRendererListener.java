package com.gemius.sdk.adocean.internal.interstitial;

import android.content.Context;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.renderer.AdRenderer;

/**
 * Forwards the renderer outcome from the ad activity to the {@link InterstitialAd} that opened it,
 * as broadcasts picked up by its {@link InterstitialCallbackReceiver}.
 */
class BroadcastingAdRendererListener implements AdRenderer.Listener {

    /**
     * Used only to send the broadcasts. Each callback forwards its descriptor and error unchanged
     * and returns.
     */
    private final Context context;

    public BroadcastingAdRendererListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdLoaded(AdDescriptor adDescriptor) {
        InterstitialCallbackReceiver.notifyAdLoaded(context, adDescriptor);
    }

    @Override
    public void onNoAd(AdDescriptor adDescriptor, String error) {
        InterstitialCallbackReceiver.notifyNoAd(context, adDescriptor, error);
    }

    @Override
    public void onError(AdDescriptor adDescriptor, String error) {
        InterstitialCallbackReceiver.notifyError(context, adDescriptor, error);
    }
}
