/*
 * Resolves a full-screen ad for a placement on a single background thread and shows it either in
 * its own interstitial activity or as a Google AdMob interstitial, reporting each state change to
 * an AdStateListener on the main thread. load resolves the request, reports it to the tracker and
 * branches on the ad type, and AdMob ads are then loaded on the main thread. open starts a load
 * when no ad is ready and sets openAfterLoad, so the ad opens as soon as it resolves. A static map
 * keyed by descriptor id lets the close callback find the instance that opened the ad. Every
 * failure or absent ad clears openAfterLoad.
 */
package com.gemius.sdk.adocean.internal.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.AdStateListener;
import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.adocean.internal.common.util.AdMobUtils;
import com.gemius.sdk.adocean.internal.communication.TrackerService;
import com.gemius.sdk.adocean.internal.communication.adresolver.AdResolver;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;
import com.gemius.sdk.adocean.internal.renderer.AdRenderer;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.concurrent.IncrementallyNamedThreadFactory;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    /**
     * Shared by all instances. An entry is added when an interstitial of the SDK's own type is
     * opened, and it is removed when its close arrives or when opening fails.
     */
    private static final Map<Long, InterstitialAd> runningAds = new ConcurrentHashMap<>();

    private final Activity activity;
    private final Executor mainThreadExecutor;

    private final AdResolver adResolver;
    private final ExecutorService requestExecutor;
    private final TrackerService trackerService;
    private final ErrorReporter errorReporter;

    /**
     * Set once at construction; when it is false, load returns without requesting anything.
     */
    private final boolean isEnabled;

    private AdStateListener adStateListener;
    @Nullable
    private Integer webViewLayerType = View.LAYER_TYPE_SOFTWARE;
    private com.google.android.gms.ads.interstitial.InterstitialAd adMobAd;

    /**
     * Set by open when no ad is ready, so the load path opens the ad as soon as it resolves. It is
     * cleared when an ad is opened or closed, when loading fails and when no ad is present.
     */
    private boolean openAfterLoad;

    /**
     * Holds the single running request: load will not start another one while it is unfinished,
     * and close cancels it.
     */
    private Future<?> requestFuture;

    @Nullable
    private AdRequest adRequest;
    @Nullable
    private AdDescriptor adDescriptor;

    /**
     * Failures inside the try block are reported as fatal and rethrown, so the constructor either
     * completes fully or throws.
     */
    public InterstitialAd(Activity activity, String placementId) throws IllegalArgumentException {
        Context appContext = activity.getApplicationContext();
        final AdOceanDependencies dependencies = AdOceanDependencies.init(appContext);
        Dependencies coreDependencies = dependencies.getCoreDependencies();
        mainThreadExecutor = coreDependencies.getMainThreadExecutor();
        adResolver = dependencies.getAdResolver();
        trackerService = dependencies.getTrackerService();
        errorReporter = coreDependencies.getErrorReporter();
        try {
            requestExecutor = Executors.newSingleThreadExecutor(new IncrementallyNamedThreadFactory("GSDK.InterstitialAd",
                    coreDependencies.getThreadFactory()));

            AdMobUtils.initializeAdMob(appContext);
            SDKLog.d(TAG, "Ad placement ID: " + placementId);
            this.activity = activity;
            // The low-memory device check that load relies on.
            this.isEnabled = Utils.isRunningOnValidDevice(getAppContext());
        } catch (Throwable throwable) {
            errorReporter.reportFatalError(throwable);
            throw throwable;
        }
    }

    /**
     * Receives callbacks from the interstitial activity for the SDK's own ads, registered per ad
     * id when the ad opens. A load becomes content ready, and no-ad and error callbacks take the
     * same paths as failures on the request thread.
     */
    private final AdRenderer.Listener adRendererListener = new AdRenderer.Listener() {
        @Override
        public void onAdLoaded(AdDescriptor adDescriptor) {
            try {
                notifyContentReady();
            } catch (Throwable throwable) {
                errorReporter.reportFatalError(throwable);
                throw throwable;
            }
        }

        @Override
        public void onNoAd(AdDescriptor adDescriptor, String description) {
            try {
                handleNoAd(description);
            } catch (Throwable throwable) {
                errorReporter.reportFatalError(throwable);
                throw throwable;
            }
        }

        @Override
        public void onError(AdDescriptor adDescriptor, String reason) {
            try {
                handleAdError(reason);
            } catch (Throwable throwable) {
                errorReporter.reportFatalError(throwable);
                throw throwable;
            }
        }
    };

    private final InterstitialCallbackReceiver.OnClosedListener onClosedListener = new InterstitialCallbackReceiver.OnClosedListener() {
        @Override
        public void onInterstitialClosed(AdDescriptor adDescriptor) {
            try {
                handleInterstitialClosed(adDescriptor);
            } catch (Throwable throwable) {
                errorReporter.reportFatalError(throwable);
                throw throwable;
            }
        }
    };

    /**
     * The tracker is notified first. The listener then told of the close belongs to whichever
     * instance is mapped to the id, and a missing entry, such as a second close for the same id,
     * is only logged.
     */
    private void handleInterstitialClosed(AdDescriptor adDescriptor) {
        trackerService.notifyClose(adDescriptor.getResponse());
        InterstitialAd interstitialAd = runningAds.remove(adDescriptor.getId());
        if (interstitialAd == null) {
            SDKLog.d("Cannot find InterstitialAd with running ad: " + adDescriptor.getId());
            return;
        }
        interstitialAd.notifyAdClosed();
    }

    /**
     * Register listener for ad state updates.
     */
    public void setAdStateListener(AdStateListener adStateListener) {
        this.adStateListener = adStateListener;
    }

    /**
     * Enables or disables hardware acceleration for the interstitial ad's web view.
     * Should be called before opening the ad.
     *
     * @param enabled true to enable hardware acceleration.
     */
    public void setHardwareAcceleration(boolean enabled) {
        webViewLayerType = enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE;
    }

    /**
     * Example: when it is called before any load, isAdLoaded is false, so the flag is set and a
     * request starts; handleInterstitialAd or the AdMob onAdLoaded callback then sees the flag and
     * opens the ad. When it is called after a successful load, the ad opens directly.
     */
    protected void open(AdRequest adRequest) {
        try {
            SDKLog.v(TAG, "open");
            if (!isAdLoaded()) {
                openAfterLoad = true;
                load(adRequest);
            } else {
                open(adDescriptor);
            }
        } catch (Throwable throwable) {
            errorReporter.reportFatalError(throwable);
            throw throwable;
        }
    }

    /**
     * An interstitial of the SDK's own type counts as loaded as soon as a descriptor exists. An
     * AdMob ad also needs the AdMob object, which arrives later on the main thread and is cleared
     * again when the ad is dismissed or fails to show.
     */
    private boolean isAdLoaded() {
        if (adDescriptor == null) {
            return false;
        }
        AdType adType = adDescriptor.getType();
        return adType == AdType.INTERSTITIAL ||
                (adType == AdType.GOOGLE_ADMOB && adMobAd != null);
    }

    private void open(@NonNull AdDescriptor adDescriptor) {
        // The flag is cleared first, so a later load does not open this ad a second time.
        openAfterLoad = false;
        switch (adDescriptor.getResponse().getType()) {
            case INTERSTITIAL:
                openInterstitialAd(adDescriptor);
                break;
            case GOOGLE_ADMOB:
                openAdMobAd();
                break;
            default:
                handleNoAd("Invalid ad type: " + adDescriptor.getResponse().getType());
        }
    }

    private void openAdMobAd() {
        // A local copy makes the null check and show use the same reference, even if a callback
        // clears the field in between.
        com.google.android.gms.ads.interstitial.InterstitialAd adMobAd = this.adMobAd;
        if (adMobAd == null) {
            SDKLog.e(TAG, "Can't show AdMob ad, it's null");
            return;
        }

        SDKLog.v(TAG, "open AdMob: " + adMobAd);
        adMobAd.show(activity);
    }

    /**
     * Closes {@link InterstitialAd} if it's in progress. Works only for AdOcean interstitial ads.
     */
    public void close() {
        try {
            // Clearing the flag and cancelling the request with interruption stop a pending open
            // even when nothing has loaded yet.
            AdDescriptor adDescriptor = this.adDescriptor; // Make local copy so we don't need sync on nullability
            openAfterLoad = false;
            cancelRequestFuture();
            if (adDescriptor == null) {
                UserLog.w(TAG, "No ad loaded, cannot close.");
                return;
            }
            SDKLog.v(TAG, "Request close " + adDescriptor.getId());
            // Closing goes to the activity through the descriptor, so it has an effect only on
            // interstitials of the SDK's own type.
            InterstitialAdActivity.closeRunningAd(getAppContext(), adDescriptor);
        } catch (Throwable throwable) {
            errorReporter.reportFatalError(throwable);
            throw throwable;
        }
    }

    /**
     * Enables video interstitials. Just delegates to {@link #setHardwareAcceleration(boolean)}.
     */
    public void enableVideo() {
        try {
            setHardwareAcceleration(true);
        } catch (Throwable throwable) {
            errorReporter.reportFatalError(throwable);
            throw throwable;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return this.getClass().getSimpleName()
                + "{adRequest=" + adRequest
                + ", adResponse=" + adDescriptor
                + '}';
    }

    private Context getContext() {
        return activity;
    }

    private Context getAppContext() {
        return activity.getApplicationContext();
    }

    private void openInterstitialAd(@NonNull AdDescriptor adDescriptor) {
        long id = adDescriptor.getId();
        SDKLog.v(TAG, "open interstitial: " + id);
        // The instance is registered before the activity starts so the close callback can find it,
        // and each failure path below removes it again before reporting the error.
        runningAds.put(id, this);
        try {
            if (isNetworkAvailable()) {
                SDKLog.v("Opening full screen ad");
                // Listeners are registered before the activity starts, so the activity's callbacks
                // have a receiver from the outset.
                InterstitialCallbackReceiver.registerListeners(
                        getAppContext(), adDescriptor.getId(), adRendererListener, onClosedListener);
                InterstitialAdActivity.start(getContext(), adDescriptor, webViewLayerType);
            } else {
                runningAds.remove(id);
                handleAdError("Cannot open full screen ad. No network available.");
            }
        } catch (ActivityNotFoundException e) {
            // A missing activity declaration is also logged for the app developer, and the error
            // goes to listeners as onFail.
            runningAds.remove(id);
            handleAdError(e);
            UserLog.e(TAG,
                    "Cannot open full screen ad - activity com.gemius.sdk.adocean.AdActivity "
                            + "has to be declared in AndroidManifest.xml", e);
        } catch (Exception e) {
            runningAds.remove(id);
            handleAdError(e);
            errorReporter.reportNonFatalError(e);
            SDKLog.e(TAG, "Unknown exception while opening full screen ad", e);
        }
    }

    private boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(getAppContext());
    }

    protected void load(final AdRequest adRequest) {
        try {
            // The request is stored even when the load is skipped below, so toString shows it.
            this.adRequest = adRequest;
            if (TextUtils.isEmpty(adRequest.getPlacementId())) {
                UserLog.w(TAG, "placement id not set, skipping load");
                return;
            }
            if (!isEnabled) {
                UserLog.w(TAG, "Cannot request rich ads on low memory devices");
                return;
            }
            // While a request is still running, later loads return here, and the running request
            // still decides what openAfterLoad triggers.
            if (requestFuture != null && !requestFuture.isDone()) {
                SDKLog.v(TAG, "Request thread already running");
                return;
            }
            // Cleared before submitting, so isAdLoaded reports false until the new response
            // arrives.
            adDescriptor = null;
            requestFuture = requestExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        SDKLog.v(TAG, "starting request thread");
                        loadAd(adRequest);
                        SDKLog.v(TAG, "finishing ad request thread");
                    } catch (Throwable throwable) {
                        // Only logged here, because loadAd already turns its own failures into
                        // listener failures.
                        SDKLog.e(TAG, "Handling exception in ad request thread", throwable);
                    }
                }
            });
        } catch (Throwable throwable) {
            errorReporter.reportFatalError(throwable);
            throw throwable;
        }
    }

    private void cancelRequestFuture() {
        Future<?> requestFuture = this.requestFuture;
        if (requestFuture != null) {
            // cancel(true) interrupts the request thread if it is running, and the field is
            // cleared so load may start a new one.
            requestFuture.cancel(true);
            this.requestFuture = null;
        }
    }

    private void loadAd(AdRequest adRequest) {
        try {
            // Runs on the request thread. A null result is treated as an error, not as an absent
            // ad.
            AdDescriptor adDescriptor = adResolver.resolveAd(adRequest);
            if (adDescriptor == null) {
                handleAdError("Empty server response. Is placementId correct?.");
                return;
            }
            this.adDescriptor = adDescriptor;
            SDKLog.v(TAG, "response received: " + adDescriptor);
            // The tracker is told about the load before the type is checked, so empty and
            // unsupported responses are tracked too.
            trackerService.notifyAdLoaded(adDescriptor.getResponse());
            handleAd(adDescriptor);
        } catch (Throwable throwable) {
            handleAdError(throwable);
        }
    }

    private void handleAd(@NonNull AdDescriptor adDescriptor) {
        SDKLog.v(TAG, "Show content: " + adDescriptor);
        // Example: an empty descriptor reports "Received empty ad." and a descriptor of type EMPTY
        // reports "Received empty placement."; both reach listeners as onAdReady(false).
        if (adDescriptor.isEmpty()) {
            handleNoAd("Received empty ad.");
            return;
        }

        AdType adType = adDescriptor.getType();
        switch (adType) {
            case INTERSTITIAL:
                handleInterstitialAd(adDescriptor);
                break;
            case GOOGLE_ADMOB:
                handleAdMobAd(adDescriptor);
                break;
            case EMPTY:
                handleNoAd("Received empty placement.");
                break;
            default:
                handleNoAd("Invalid ad type: " + adType);
        }
    }

    private void handleInterstitialAd(@NonNull AdDescriptor adDescriptor) {
        SDKLog.v(TAG, "Show interstitial ad: " + adDescriptor);
        // For the SDK's own interstitials, ready means resolved. Content ready comes later from
        // the activity through adRendererListener.
        notifyAdReady();
        if (openAfterLoad) {
            open(adDescriptor);
        }
    }

    private void handleAdMobAd(@NonNull final AdDescriptor adDescriptor) {
        final String adUnitId = adDescriptor.getResponse().getAdMobAdUnitId();
        SDKLog.v(TAG, "Loading AdMob ad, adUnitId: " + adUnitId);
        // A missing unit id counts as an error, not as an absent ad, so listeners get onFail.
        if (TextUtils.isEmpty(adUnitId)) {
            handleAdError("Cannot use Google AdMob. Reason: null or empty ad unit id.");
            return;
        }

        loadAdMobAd(adDescriptor, adUnitId);
    }

    private void loadAdMobAd(@NonNull final AdDescriptor adDescriptor, final String adUnitId) {
        // Posted to the main thread because the method it runs is marked @MainThread. The request
        // thread finishes right after posting, and the AdMob result arrives later through
        // callbacks.
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadAdMobAdMainThread(adDescriptor, adUnitId);
                } catch (Throwable throwable) {
                    errorReporter.reportFatalError(throwable);
                    throw throwable;
                }
            }
        });
    }

    @MainThread
    private void loadAdMobAdMainThread(@NonNull final AdDescriptor adDescriptor,
                                       String adUnitId) {
        com.google.android.gms.ads.AdRequest adMobAdRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, adUnitId, adMobAdRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError interstitialAdError) {
                        adMobAd = null;
                        // No fill is reported as an absent ad with onAdReady(false), and every
                        // other code as a failure.
                        if (interstitialAdError.getCode() == com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL) {
                            handleNoAd(interstitialAdError.toString());
                        } else {
                            handleAdError(interstitialAdError.toString());
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        // The full-screen callback is set before anyone can show the ad, so
                        // dismissal and show events are always tracked.
                        adMobAd = interstitialAd;
                        adMobAd.setFullScreenContentCallback(getAdMobFullscreenContentCallback(adDescriptor));
                        // An AdMob ad is resolved and its content loaded at the same moment, so
                        // both events fire together.
                        notifyAdReady();
                        notifyContentReady();
                        SDKLog.v(TAG, "On AdMob ad loaded: " + adDescriptor);
                        if (openAfterLoad) {
                            // Goes through open(AdRequest), which now finds the AdMob object
                            // loaded and shows it.
                            open(adRequest);
                        }
                    }
                });
    }

    private FullScreenContentCallback getAdMobFullscreenContentCallback(final AdDescriptor adDescriptor) {
        return new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the object makes isAdLoaded return false, so a later open loads a fresh
                // ad.
                adMobAd = null;
                trackerService.notifyClose(adDescriptor.getResponse());
                notifyAdClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                adMobAd = null;
                handleAdError(String.valueOf(adError));
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Visibility is reported to the tracker only once AdMob confirms the ad is
                // showing.
                trackerService.notifyAdVisible(adDescriptor.getResponse());
            }
        };
    }

    private void handleAdError(String description) {
        SDKLog.w(TAG, description);
        // Wrapping the message means listeners always receive a Throwable.
        handleAdError(new RuntimeException(description));
    }

    private void handleAdError(Throwable throwable) {
        SDKLog.w(TAG, "Loading interstitial ad failed", throwable);
        // On an error the descriptor is kept, so for the SDK's own type isAdLoaded may still be
        // true and a later open can show it.
        openAfterLoad = false;
        notifyFail(throwable);
    }

    private void handleNoAd(String description) {
        SDKLog.w("No ad present: " + description);
        openAfterLoad = false;
        // Unlike an error, an absent ad also drops the descriptor, so the next open starts a new
        // request.
        adDescriptor = null;
        notifyNoAd();
    }

    private void notifyAdReady() {
        notifyAdResolved(true);
    }

    private void notifyNoAd() {
        notifyAdResolved(false);
    }

    private void notifyAdResolved(final boolean hasAd) {
        // The listener is read once into a local and the callback is posted to the main thread. It
        // therefore arrives after this call returns, and it goes to the listener set when it was
        // posted.
        final AdStateListener listener = adStateListener;
        if (listener != null) {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onAdReady(hasAd);
                }
            });
        }
    }

    private void notifyContentReady() {
        final AdStateListener listener = adStateListener;
        if (listener != null) {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onContentReady();
                }
            });
        }
    }

    private void notifyFail(final Throwable throwable) {
        final AdStateListener listener = adStateListener;
        if (listener != null) {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(throwable);
                }
            });
        }
    }

    /**
     * Serves both paths: interstitials of the SDK's own type reach it through runningAds, and
     * AdMob ads through the dismissal callback.
     */
    private void notifyAdClosed() {
        final AdStateListener listener = adStateListener;
        if (listener != null) {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed();
                }
            });
        }
    }
}
