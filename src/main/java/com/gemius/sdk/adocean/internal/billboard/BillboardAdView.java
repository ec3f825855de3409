/*
 * Shows a billboard ad inside a FrameLayout that stays GONE until an ad is ready, and keeps
 * reloading it on a timer. load submits the request to a one-thread scheduled executor, where the
 * AdResolver fetches an AdDescriptor. The result is handed to the main thread, which picks an
 * AdOcean (MRAID) or AdMob renderer by ad type. The renderer's listener adds the rendered view and
 * makes the container visible, while failures and empty placements clear it and schedule a retry.
 * Window visibility, screen state and MRAID expansion pause and resume the reload cycle, and
 * listener callbacks are posted through the main-thread executor.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.gemius.sdk.adocean.AdStateListener;
import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.adocean.internal.billboard.admob.AdMobBannerAdRenderer;
import com.gemius.sdk.adocean.internal.billboard.admob.AdMobViewFactory;
import com.gemius.sdk.adocean.internal.billboard.admob.AdMobViewFactoryImpl;
import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.AdOceanAdView;
import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.adocean.internal.common.Dimensions;
import com.gemius.sdk.adocean.internal.common.util.AdMobUtils;
import com.gemius.sdk.adocean.internal.communication.TrackerService;
import com.gemius.sdk.adocean.internal.communication.adresolver.AdResolver;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;
import com.gemius.sdk.adocean.internal.mraid.DefaultMraidControllerFactory;
import com.gemius.sdk.adocean.internal.mraid.MraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidControllerFactory;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.adocean.internal.renderer.AdRenderer;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.Const;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.concurrent.IncrementallyNamedThreadFactory;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Gemius View to display billboard ads.
 */
public class BillboardAdView extends FrameLayout {

    /**
     * Layer type handed to the AdOcean renderer after setHardwareAcceleration(false). Before any
     * such call the renderer gets null.
     */
    public static final int DEFAULT_WEBVIEW_LAYER_TYPE = View.LAYER_TYPE_SOFTWARE;

    private static final String LOG_TAG = "BillboardAdView";
    /**
     * Fixed at construction from Utils.isRunningOnValidDevice. When false, load logs a warning and
     * never submits work.
     */
    private final boolean enabled;
    /**
     * Single-thread pool, so a submitted load and a scheduled reload never run at the same time.
     * When the reload task calls load, the new loadAd is queued behind that task.
     */
    private final ScheduledExecutorService scheduledExecutor;
    /**
     * Registered on attach and unregistered on detach or widget close. Its screen state feeds the
     * reload pause/resume decision.
     */
    private final ScreenStateBroadcastReceiver mScreenStateReceiver;
    /**
     * Work from the pool thread that touches views or the listener is posted through this.
     */
    private final Executor mainThreadExecutor;

    private final TrackerService trackerService;
    protected final ErrorReporter errorReporter;
    private MraidControllerFactory mraidControllerFactory = new DefaultMraidControllerFactory();
    private AdMobViewFactory adMobViewFactory = new AdMobViewFactoryImpl();
    /**
     * Taken from XML attributes or later layout params and given to each new AdOcean renderer. It
     * stays null if neither was supplied.
     */
    private Dimensions dimensions;

    /**
     * Starts false, so no reload is scheduled until the window reports VISIBLE.
     */
    private boolean mIsVisible;
    /**
     * Zero or less turns off reloading of successful ads (isReloadEnabled). Failures are still
     * retried.
     */
    private int mReloadIntervalSeconds = Const.DEFAULT_BILLBOARD_RELOAD_INTERVAL;

    /**
     * The current background resolve. isLoading uses it to refuse a second concurrent load, and
     * cancel(true) interrupts it.
     */
    private Future<?> loadFuture;
    /**
     * Pending reload. It stays non-null after it runs and is nulled only by cancelReloadTask,
     * which isResumed relies on.
     */
    private ScheduledFuture<?> reloadFuture;

    private AdStateListener mAdStateListener;
    private AdResolver adResolver;
    private AdRequest adRequest;
    /**
     * Last non-null resolver result. resumeReloadCycle uses it to choose between rescheduling and
     * loading afresh.
     */
    private AdDescriptor adDescriptor;

    /**
     * Renderer of the current ad, replaced in handleAd. It is kept after a reset, so back presses
     * and visibility changes still reach it.
     */
    @Nullable
    private AdRenderer adRenderer;
    /**
     * Child view currently added by setAdView; null after removeAdView.
     */
    @Nullable
    private View adView;
    /**
     * Null until setHardwareAcceleration or enableVideo is called. It is read only when an AdOcean
     * renderer is created, so a change affects the next ad, not the one on screen.
     */
    @Nullable
    private Integer mWebviewLayerType;

    public BillboardAdView(Context context) {
        this(context, null, 0);
    }

    public BillboardAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BillboardAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        context = context.getApplicationContext(); // do not leak Activity

        AdOceanDependencies adOceanDependencies = AdOceanDependencies.init(context);
        Dependencies coreDependencies = adOceanDependencies.getCoreDependencies();

        this.errorReporter = coreDependencies.getErrorReporter();

        // Any failure during setup is reported as fatal and rethrown. The public entry points
        // below follow the same pattern.
        try {
            mainThreadExecutor = coreDependencies.getMainThreadExecutor();
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, new IncrementallyNamedThreadFactory("GSDK.BillboardAd", coreDependencies.getThreadFactory()));
            // The pool thread ends after a second with no work, so a dropped view leaves none behind.
            pool.setKeepAliveTime(1, TimeUnit.SECONDS);
            pool.allowCoreThreadTimeOut(true);
            scheduledExecutor = pool;
            mScreenStateReceiver = new ScreenStateBroadcastReceiver(errorReporter);
            trackerService = adOceanDependencies.getTrackerService();

            // attrs is null when the view is built from code. Dimensions then wait for
            // setLayoutParams.
            if (attrs != null) {
                dimensions = Dimensions.fromAttributes(attrs);
            }

            AdMobUtils.initializeAdMob(context);

            // Hidden and taking no space until a renderer reports a loaded ad.
            setVisibility(GONE);
            enabled = Utils.isRunningOnValidDevice(context);
            adResolver = adOceanDependencies.getAdResolver();
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    /**
     * Enables hardware acceleration for webview
     */
    public void enableVideo() {
        try {
            setHardwareAcceleration(true);
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    /**
     * Set the ad state listener for this view
     *
     * @param adStateListener the listener to call on the load
     */
    public void setAdStateListener(AdStateListener adStateListener) {
        mAdStateListener = adStateListener;
    }

    /**
     * Enables hardware acceleration for webview
     * <p>
     * NOTE: will force layer type to be LAYER_TYPE_HARDWARE
     *
     * @param enable whether to enable hardware acceleration for webview
     */
    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    public void setHardwareAcceleration(boolean enable) {
        mWebviewLayerType = enable ? View.LAYER_TYPE_HARDWARE : DEFAULT_WEBVIEW_LAYER_TYPE;
    }

    /**
     * Set the reload interval for this view
     *
     * @param interval in seconds
     */
    public void setReloadInterval(int interval) {
        // A pending reload keeps its old delay. The new value applies from the next
        // scheduleReload.
        mReloadIntervalSeconds = interval;
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        try {
            super.setLayoutParams(params);
            SDKLog.d(LOG_TAG, "setLayoutParams : " + params.width + " , " + params.height);

            // Recomputed on each call so the current AdOcean view is resized and later renderers
            // start at the new size. AdMob views are not resized here.
            dimensions = Dimensions.fromLayoutParams(params);
            if (adView instanceof AdOceanAdView) {
                ((AdOceanAdView) adView).changeSize(dimensions);
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    /**
     * Loads ad with specified ad request.
     *
     * @param adRequest ad request data
     */
    public void load(final AdRequest adRequest) {
        try {
            this.adRequest = adRequest;
            // The request is stored before these checks, so a later resume or reload reuses it
            // even when this call is skipped.
            if (TextUtils.isEmpty(adRequest.getPlacementId())) {
                UserLog.w(LOG_TAG, "placement id not set, skipping load");
            } else if (!enabled) {
                UserLog.w(LOG_TAG, "Cannot request rich ads on low memory devices");
            } else if (isLoading()) {
                UserLog.w(LOG_TAG, "Abort load: already loading");
            } else {
                // Errors escaping loadAd are only logged here, because loadAd passes its own
                // failures to onFail.
                loadFuture = scheduledExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadAd(adRequest);
                        } catch (Throwable t) {
                            SDKLog.e(LOG_TAG, "Could not load content", t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);

            throw t;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
            // While attached, every screen on/off change re-runs the pause/resume decision.
            mScreenStateReceiver.setListener(new ScreenStateBroadcastReceiver.Listener() {
                @Override
                public void onScreenStateChanged(ScreenStateBroadcastReceiver.ScreenState screenState) {
                    resumeOrPauseReloadCycle();
                }
            });
            mScreenStateReceiver.register(getApplicationContext());
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
            // Clearing the listener and cancelling both tasks stops background work for a detached
            // view. The ad view itself stays added.
            mScreenStateReceiver.setListener(null);
            mScreenStateReceiver.unregister(getApplicationContext());
            cancelLoadTasks();

            // Tells the current renderer its ad is no longer on screen.
            if (adRenderer != null) {
                adRenderer.onAdVisibilityChanged(false);
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        try {
            super.onWindowVisibilityChanged(visibility);
            // Recorded for scheduleReload and for the pause/resume check that follows.
            mIsVisible = (visibility == VISIBLE);

            resumeOrPauseReloadCycle();
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    private void cancelLoadTasks() {
        cancelReloadTask();
        cancelLoadTask();
    }

    private void cancelLoadTask() {
        if (loadFuture != null) {
            loadFuture.cancel(true);
            loadFuture = null;
        }
    }

    private void cancelReloadTask() {
        if (reloadFuture != null) {
            reloadFuture.cancel(true);
            reloadFuture = null;
        }
    }

    private void loadAd(AdRequest adRequest) {
        AdDescriptor response = null;
        try {
            // Runs on the pool thread. The interrupt from cancelLoadTask can cut it short.
            response = adResolver.resolveAd(adRequest);
            if (response == null) {
                onFail(null, "Empty server response. Is placementId correct?");
            } else {
                SDKLog.v(LOG_TAG, "response received: " + response);
                // Stored before the main-thread step, so resumeReloadCycle sees a descriptor even
                // if rendering later fails.
                adDescriptor = response;

                trackerService.notifyAdLoaded(response.getResponse());
                final AdDescriptor finalResponse = response;
                // Rendering touches views, so it moves to the main thread. Exceptions there become
                // onFail with this descriptor.
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleAd(finalResponse);
                        } catch (Exception e) {
                            onFail(finalResponse, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            // A resolve interrupted by cancelLoadTask (detach, pause or close) is no failure to
            // report or retry.
            if (!isInterruption(e)) {
                onFail(response, e);
            }
        }
    }

    /**
     * An interrupted wait or I/O in the chain, or a set interrupt flag; a socket timeout is a
     * real failure.
     */
    private static boolean isInterruption(Throwable t) {
        for (; t != null; t = t.getCause()) {
            // Example: an IOException caused by an InterruptedIOException counts as an
            // interruption. A bare SocketTimeoutException counts only if the thread's interrupt
            // flag is also set.
            if (t instanceof InterruptedException || (t instanceof InterruptedIOException && !(t instanceof SocketTimeoutException))) {
                return true;
            }
        }
        // Covers an interrupt, such as one from cancel(true), that surfaced as some other
        // exception type.
        return Thread.currentThread().isInterrupted();
    }

    private boolean isLoading() {
        // A future that finished, threw or was cancelled counts as done.
        return loadFuture != null && !loadFuture.isDone();
    }

    /**
     * Any earlier pending reload is cancelled first, so at most one reload is ever scheduled. A
     * null response means a failure. Failures are retried even with reload off: after 30 s then,
     * otherwise after the interval capped at 30 s. For example, an interval of 10 gives 10 s, 60
     * gives 30 s and 0 gives 30 s. A successful response reloads after the full interval, and only
     * when reload is on. Nothing is scheduled while the window is hidden or the screen is off;
     * resumeReloadCycle schedules again once both are back.
     */
    private void scheduleReload(@Nullable final AdDescriptor response) {
        cancelReloadTask(); // cancel a pending task
        // The pending reload was already cancelled above, so a hidden view or dark screen holds no
        // timer at all.
        if (!mIsVisible || !mScreenStateReceiver.isScreenOn()) {
            return;
        }
        final boolean reloadDisabled = !isReloadEnabled();
        if (response == null || !reloadDisabled) { // don't reload successfully received ad if disabled

            long reloadSeconds;
            if (response == null) {
                if (reloadDisabled || mReloadIntervalSeconds >= Const.AD_RETRY_INTERVAL) {
                    reloadSeconds = Const.AD_RETRY_INTERVAL;
                } else {
                    reloadSeconds = mReloadIntervalSeconds;
                }
            } else {
                reloadSeconds = mReloadIntervalSeconds;
            }

            SDKLog.d(LOG_TAG, "set reload timer for " + reloadSeconds + " seconds");
            reloadFuture = scheduledExecutor.schedule(
                    new Runnable() {
                        @Override
                        public void run() {
                            SDKLog.d(LOG_TAG, "load next ad");
                            // Reloads with the latest stored request. Here load runs on the pool
                            // thread and queues loadAd behind this task.
                            load(adRequest);
                        }
                    },
                    reloadSeconds, TimeUnit.SECONDS);
        }
    }

    private boolean isReloadEnabled() {
        return mReloadIntervalSeconds > 0;
    }

    private void handleAd(@NonNull AdDescriptor response) {
        // An empty payload is handled like an empty placement: the view is cleared, no fill is
        // reported and a retry is scheduled.
        if (response.getResponse().isEmpty()) {
            onNoAd("Received empty ad.", response);
        } else {
            AdType adType = response.getType();
            switch (adType) {
                case BILLBOARD:
                    // For AdOcean, fill is reported before rendering. The AdMob path reports it
                    // from its listener once the AdMob view has loaded.
                    notifyAdReady();

                    // remove previous page
                    removeAdView();
                    try {
                        adRenderer = createAdOceanBannerAdRenderer(response);
                        adRenderer.load();
                    } catch (Throwable t) {
                        onFail(response, t);
                    }
                    break;
                case GOOGLE_ADMOB:
                    // remove previous page
                    removeAdView();

                    try {
                        adRenderer = createAdMobBannerAdRenderer(response);
                        adRenderer.load();
                    } catch (Throwable t) {
                        onFail(response, t);
                    }
                    break;
                case EMPTY:
                    onNoAd("Received empty placement.", response);
                    // Returns early because onNoAd already schedules a retry through resetBanner.
                    // Also reaching scheduleReload below would replace that retry.
                    return;
                default:
                    onNoAd("Invalid ad type: " + adType, response);
                    return;
            }
            // Success path: the next reload comes after the full interval, and only if reload is
            // on and the view is shown.
            scheduleReload(response);
        }
    }

    @NonNull
    private AdRenderer createAdMobBannerAdRenderer(AdDescriptor response) {
        AdRenderer adRenderer = new AdMobBannerAdRenderer(getContext(), response, errorReporter, adMobViewFactory);
        // AdMob views are placed full width, with wrap-content height, centred.
        adRenderer.setListener(new AdMobAdRendererListener(adRenderer, getAdmobAdLayoutParams()));
        return adRenderer;
    }

    @NonNull
    private AdOceanBannerAdRenderer createAdOceanBannerAdRenderer(AdDescriptor response) {

        AdOceanBannerAdRenderer adRenderer = new AdOceanBannerAdRenderer(getContext(), response, mraidControllerFactory, dimensions, errorReporter);
        // Expansion changes re-run the pause check, because isAdExpanded pauses reloading while
        // the ad is expanded.
        adRenderer.setMraidHostCallback(new MraidHost.Callback() {
            @Override
            public void onExpand(AdDescriptor response, String url) {
                resumeOrPauseReloadCycle();
            }

            @Override
            public void onUnexpand(AdDescriptor response) {
                resumeOrPauseReloadCycle();
            }

            @Override
            public void onUrlOpen(AdDescriptor response, String url, boolean opened) {
                trackerService.notifyOpen(url, response.getResponse());
            }

            @Override
            public void closeWidget(final AdDescriptor response) {
                // Stops the screen receiver and any load or reload. A later window visibility
                // change or attach can still start the cycle again.
                mScreenStateReceiver.unregister(getApplicationContext());
                cancelLoadTasks();
                trackerService.notifyClose(response.getResponse());
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
            }
        });
        // No layout params here, so setAdView falls back to the renderer view's own params.
        adRenderer.setListener(new AdOceanAdRendererListener(adRenderer, null));
        adRenderer.setWebViewLayerType(mWebviewLayerType);
        return adRenderer;
    }

    private void onNoAd(String reason, AdDescriptor response) {
        SDKLog.w(LOG_TAG, "- loading ad failed: " + reason);
        // resetBanner runs on the main thread and schedules the retry with this response.
        resetBanner(response);
        notifyNoAd();
    }

    private void onFail(AdDescriptor response, String cause) {
        // Wraps the message so listeners always receive a Throwable.
        this.onFail(response, new RuntimeException(cause));
    }

    private void onFail(AdDescriptor response, Throwable cause) {
        SDKLog.w(LOG_TAG, "loading ad failed for " + response, cause);
        resetBanner(response);
        notifyFail(cause);
    }

    private void resumeReloadCycle() {
        SDKLog.v(LOG_TAG, "resume");
        // Does nothing while a reload is pending, so repeated resume signals don't restart the
        // timer.
        if (!isResumed()) {
            // Example: a shown ad with reload on gets a fresh full-interval timer. With no
            // descriptor yet, or with no ad view on screen, the stored request is loaded right
            // away.
            if (adDescriptor != null && isReloadEnabled()) {
                scheduleReload(adDescriptor);
            } else if ((adDescriptor == null || adView == null) && adRequest != null) {
                load(adRequest);
            }
        }
    }

    private void pauseReloadCycle() {
        SDKLog.v(LOG_TAG, "pause");
        // isResumed is false after a cancel, so pausing twice does nothing more. With no pending
        // reload, a running load is not cancelled either.
        if (isResumed()) {
            cancelLoadTasks();
        }
    }

    private void resumeOrPauseReloadCycle() {
        resumeOrPauseReloadCycle(mScreenStateReceiver.isScreenOn(), mIsVisible, isAdExpanded());
    }

    private boolean isAdExpanded() {
        return adRenderer != null && adRenderer.isExpanded();
    }

    private void resumeOrPauseReloadCycle(boolean isScreenOn, boolean isVisible, boolean isExpanded) {
        SDKLog.v(LOG_TAG, "isVisible? " + isVisible + " isScreenOn? " + isScreenOn + " expanded? " + isExpanded);
        // Reloading runs only while the window is visible, the screen is on and the ad is not
        // expanded.
        if (!isVisible || !isScreenOn || isExpanded) {
            pauseReloadCycle();
        } else {
            resumeReloadCycle();
        }
    }

    private boolean isResumed() {
        // A reload that already fired is not cancelled, so this stays true until cancelReloadTask
        // nulls the field.
        return reloadFuture != null && !reloadFuture.isCancelled();
    }

    private void resetBanner(final AdDescriptor response) {
        // On the main thread: clears the ad, tells the renderer it is hidden and closed, then
        // schedules the next attempt. With a null response that attempt is a retry.
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SDKLog.d(LOG_TAG, "Reset banner");
                removeAdView();
                setVisibility(View.GONE);
                if (adRenderer != null) {
                    adRenderer.onAdVisibilityChanged(false);
                    adRenderer.onAdClosed();
                }
                scheduleReload(response);
            }
        });
    }

    @UiThread
    private void setAdView(View adView, @Nullable ViewGroup.LayoutParams layoutParams) {
        // Only one ad child at a time, because any earlier one is removed first.
        removeAdView();
        if (layoutParams == null) {
            layoutParams = adView.getLayoutParams();
        }
        // Width and height are copied into centred FrameLayout params, which keeps the ad in the
        // middle of a larger container.
        addView(adView, new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height, Gravity.CENTER));
        this.adView = adView;
    }

    @NonNull
    private ViewGroup.LayoutParams getAdOceanAdLayoutParams(AdOceanAdView banner) {
        final ViewGroup.LayoutParams params = banner.getLayoutParams();
        return new FrameLayout.LayoutParams(params.width, params.height, Gravity.CENTER);
    }

    @NonNull
    private FrameLayout.LayoutParams getAdmobAdLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    @UiThread
    private void removeAdView() {
        safeRemoveView(adView);
        adView = null;
    }

    @UiThread
    private void safeRemoveView(View ad) {
        if (ad != null) {
            removeView(ad);
        }
    }

    private void notifyAdReady() {
        notifyAdResolved(true);
    }

    private void notifyNoAd() {
        notifyAdResolved(false);
    }

    private void notifyAdResolved(final boolean fill) {
        // The listener is read when the task runs, so one set after posting still receives the
        // event. A null listener drops it.
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mAdStateListener != null) {
                    mAdStateListener.onAdReady(fill);
                }
            }
        });
    }

    private void notifyContentReady() {
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mAdStateListener != null) {
                    mAdStateListener.onContentReady();
                }
            }
        });
    }

    private void notifyFail(final Throwable cause) {
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mAdStateListener != null) {
                    mAdStateListener.onFail(cause);
                }
            }
        });
    }

    /**
     * Handles back button clicks, which need to be manually passed from parent activity when needed.
     *
     * @return true if user defined action was performed (e.g. ad was unexpanded)
     */
    public boolean onBackPressed() {
        try {
            // With no renderer there is nothing to unexpand, so the press is left to the caller.
            if (adRenderer == null) {
                return false;
            }
            return adRenderer.onBackPressed();
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        try {
            SDKLog.d(LOG_TAG, "Set visibility: " + visibility + " " + (visibility == View.VISIBLE ? "VISIBLE" : "GONE"));
            // FOCUS_BEFORE_DESCENDANTS, the ViewGroup default, is restored right afterwards so
            // children can take focus later.
            if (visibility == View.VISIBLE) { // block descendant focus while becoming visible
                setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
                super.setVisibility(visibility);
                setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            } else {
                super.setVisibility(visibility);
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);

            throw t;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "adRequest=" + adRequest +
                ", adResponse=" + adDescriptor +
                '}';
    }

    /**
     * Test hooks. The resolver is read on each load, and the factories only when a renderer is
     * created, so swap them before load.
     */
    @VisibleForTesting
    void setAdResolver(@NonNull AdResolver adResolver) {
        this.adResolver = adResolver;
    }

    @Nullable
    @VisibleForTesting
    void setAdMobViewFactory(@NonNull AdMobViewFactory adMobViewFactory) {
        this.adMobViewFactory = adMobViewFactory;
    }

    @VisibleForTesting
    MraidController getMraidController() {
        // Only AdOcean renderers own an MRAID controller. An AdMob renderer, or none, yields null.
        if (adRenderer == null) {
            return null;
        }
        if (!(adRenderer instanceof AdOceanBannerAdRenderer)) {
            return null;
        }
        return ((AdOceanBannerAdRenderer) adRenderer).getMraidController();
    }

    @VisibleForTesting
    void setMraidControllerFactory(MraidControllerFactory mraidControllerFactory) {
        this.mraidControllerFactory = mraidControllerFactory;
    }

    /**
     * Shared renderer callbacks: no-ad and error go to the view's own handlers, and showAd does
     * the main-thread work of putting the rendered view on screen.
     */
    private abstract class BillboardAdRendererListener implements AdRenderer.Listener {
        @NonNull
        protected final AdRenderer renderer;
        @Nullable
        protected final ViewGroup.LayoutParams layoutParams;

        public BillboardAdRendererListener(@NonNull AdRenderer renderer, @Nullable ViewGroup.LayoutParams layoutParams) {
            this.renderer = renderer;
            this.layoutParams = layoutParams;
        }

        @Override
        public void onNoAd(AdDescriptor response, String reason) {
            BillboardAdView.this.onNoAd(reason, response);
        }

        @Override
        public void onError(AdDescriptor response, String reason) {
            BillboardAdView.this.onFail(response, reason);
        }

        protected void showAd(final AdDescriptor response) {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Adds the view, reveals the container, then tells the renderer and the
                    // tracker it is visible, in that order.
                    setAdView(renderer.getAdView(), layoutParams);
                    setVisibility(View.VISIBLE);
                    renderer.onAdVisibilityChanged(true);
                    trackerService.notifyAdVisible(response.getResponse());
                }
            });
        }
    }

    private class AdMobAdRendererListener extends BillboardAdRendererListener {

        public AdMobAdRendererListener(@NonNull AdRenderer renderer, @Nullable ViewGroup.LayoutParams layoutParams) {
            super(renderer, layoutParams);
        }

        @Override
        public void onAdLoaded(AdDescriptor response) {
            // Fill, display and content-ready are posted in this order, after the AdMob view has
            // loaded.
            notifyAdReady();
            showAd(response);
            notifyContentReady();
        }
    }

    private class AdOceanAdRendererListener extends BillboardAdRendererListener {
        public AdOceanAdRendererListener(@NonNull AdRenderer renderer, @Nullable ViewGroup.LayoutParams layoutParams) {
            super(renderer, layoutParams);
        }

        @Override
        public void onAdLoaded(AdDescriptor response) {
            // Fill was already reported in handleAd before rendering began.
            showAd(response);
            notifyContentReady();
        }
    }
}
