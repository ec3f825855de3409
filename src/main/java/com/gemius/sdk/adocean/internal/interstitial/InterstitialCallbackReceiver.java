/*
 * Carries interstitial ad events between the ad activity and the code that requested the ad, using
 * broadcasts restricted to this app's package. The static notify methods send one of four actions
 * with the AdDescriptor attached and a data URI naming the ad id. A receiver created through
 * registerListeners filters on the same scheme, authority and id path, so it only hears its own
 * ad. onReceive forwards load, no-ad and error events to an AdRenderer.Listener. On close it calls
 * OnClosedListener and then unregisters itself, so a registration lasts until that ad closes.
 */
package com.gemius.sdk.adocean.internal.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.PatternMatcher;

import androidx.annotation.NonNull;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.renderer.AdRenderer;
import com.gemius.sdk.internal.log.SDKLog;

public class InterstitialCallbackReceiver extends BroadcastReceiver {

    private static final String TAG = "InterstitialReceiver";

    private static final String DATA_SCHEME = "gemiussdk";
    private static final String DATA_HOST = "interstitial_ad_listener";
    private static final String PREFIX = "com.gemius.sdk.interstitial.receiver.";
    private static final String ACTION_LOADED = PREFIX + "ACTION_LOADED";
    private static final String ACTION_NO_AD = PREFIX + "ACTION_NO_AD";
    private static final String ACTION_ERROR = PREFIX + "ACTION_ERROR";
    private static final String ACTION_CLOSED = PREFIX + "ACTION_CLOSED";
    private static final String EXTRA_AD = PREFIX + "EXTRA_AD";
    private static final String EXTRA_MESSAGE = PREFIX + "EXTRA_MESSAGE";

    /**
     * Every notify method calls ad.getId() for the data URI, so a null descriptor cannot be sent.
     */
    public static void notifyAdLoaded(Context context, AdDescriptor ad) {
        Intent intent = new Intent(ACTION_LOADED, getDataUri(ad))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_AD, ad);
        context.sendBroadcast(intent);
    }

    /**
     * The message travels as an extra, and onReceive hands it to onNoAd or onError.
     */
    public static void notifyNoAd(Context context, AdDescriptor ad, String message) {
        Intent intent = new Intent(ACTION_NO_AD, getDataUri(ad))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_AD, ad)
                .putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public static void notifyError(Context context, AdDescriptor ad, String message) {
        Intent intent = new Intent(ACTION_ERROR, getDataUri(ad))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_AD, ad)
                .putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public static void notifyClosed(Context context, AdDescriptor ad) {
        Intent intent = new Intent(ACTION_CLOSED, getDataUri(ad))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_AD, ad);
        context.sendBroadcast(intent);
    }

    /**
     * Each call registers a new receiver, so two registrations for the same id are both notified.
     */
    public static void registerListeners(Context context, long adId,
                                         AdRenderer.Listener adRendererListener, OnClosedListener onClosedListener) {
        new InterstitialCallbackReceiver(adId, adRendererListener, onClosedListener).register(context);
    }

    private static Uri getDataUri(AdDescriptor ad) {
        return getDataUri(ad.getId());
    }

    private static Uri getDataUri(long adId) {
        return new Uri.Builder()
                .scheme(DATA_SCHEME)
                .authority(DATA_HOST)
                .path(String.valueOf(adId))
                .build();
    }

    /**
     * A null port in addDataAuthority accepts any port. An intent must match the scheme, authority
     * and path, plus one of the four actions.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = getBaseIntentFilter(adId);
        intentFilter.addDataAuthority(DATA_HOST, null);
        intentFilter.addAction(ACTION_LOADED);
        intentFilter.addAction(ACTION_NO_AD);
        intentFilter.addAction(ACTION_ERROR);
        intentFilter.addAction(ACTION_CLOSED);
        return intentFilter;
    }

    /**
     * Returns null when the intent carries no descriptor extra.
     */
    public static AdDescriptor getAd(Intent intent) {
        return intent.getParcelableExtra(EXTRA_AD);
    }

    public static String getMessage(Intent intent) {
        return intent.getStringExtra(EXTRA_MESSAGE);
    }

    private final long adId;
    private final AdRenderer.Listener adRendererListener;
    private final OnClosedListener onClosedListener;

    public interface OnClosedListener {
        void onInterstitialClosed(AdDescriptor ad);
    }

    public InterstitialCallbackReceiver(long adId, AdRenderer.Listener adRendererListener, OnClosedListener onClosedListener) {
        this.adId = adId;
        this.adRendererListener = adRendererListener;
        this.onClosedListener = onClosedListener;
    }

    @NonNull
    protected static IntentFilter getBaseIntentFilter(long adId) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addDataScheme(DATA_SCHEME);
        intentFilter.addDataPath("/" + adId, PatternMatcher.PATTERN_LITERAL);
        return intentFilter;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        String action = intent.getAction();
        SDKLog.v(TAG, "Received action " + action);
        // Broadcasts with no action, or with any other action, are ignored.
        if (action == null) return;
        switch (action) {
            case ACTION_LOADED:
                adRendererListener.onAdLoaded(getAd(intent));
                break;
            case ACTION_NO_AD:
                adRendererListener.onNoAd(getAd(intent), getMessage(intent));
                break;
            case ACTION_ERROR:
                adRendererListener.onError(getAd(intent), getMessage(intent));
                break;
            // After the close callback the receiver unregisters itself, so this instance gets no
            // further events.
            case ACTION_CLOSED:
                onClosedListener.onInterstitialClosed(getAd(intent));
                context.unregisterReceiver(this);
                break;
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, matching the package-restricted
     * sends.
     */
    public void register(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, getIntentFilter());
        }
    }
}
