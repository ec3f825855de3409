package com.gemius.sdk.adocean.internal.billboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gemius.sdk.adocean.AdStateListener;
import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdRequest;
import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.communication.RequestJsonAd;
import com.gemius.sdk.adocean.internal.communication.TrackerService;
import com.gemius.sdk.adocean.internal.mraid.MraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidWidgetInterface;
import com.gemius.sdk.internal.utils.AppContext;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Billboard ad view
 */
public class BillboardAd extends FrameLayout implements MraidWidgetInterface {
    private final String logTag = "BillboardAd";

    private String placementId;

    /**
     * Current billboard's banner
     */
    private BillboardAdBanner currentBanner;

    private AdResponse response;
    private AdRequest adRequest = new AdRequest();
    private Context context;

    /**
     * Content load timer
     */
    private Timer reloadTimer;
    /**
     * Ad visibility change listener
     */
    AdStateListener adStateListener;

    /**
     * Period of reload in seconds, set by the user.
     */
    private int reloadIntervalSec;

    /**
     * Pauses or resumes reloading when the screen turns off or is unlocked
     */
    private BroadcastReceiver screenStateReceiver;
    /**
     * Indicates if a screen with ad is currently visible
     */
    boolean adInForeground;

    /**
     * Main looper handler
     */
    private Handler handler = new Handler();
    /**
     * User requested ad width
     */
    private String requestedWidth;
    /**
     * User requested ad height
     */
    private String requestedHeight;

    /**
     * Thread to hold async http request
     */
    private Thread requestThread;

    private MraidController mraidController;

    /**
     * Indicates device capability to represent rich ads
     */
    private boolean richAdsAllowed = true;

    private void init(Context context) {
        this.context = context;
        // The view stays hidden until an ad of billboard type with content has been shown.
        setVisibility(View.GONE);
        reloadIntervalSec = 0;

        // Stores the application context rather than the activity for SDK-wide use.
        AppContext.set(context.getApplicationContext());

        mraidController = new MraidController(MraidController.PlacementType.BILLBOARD, this);

        // Refresh is cancelled when the screen turns off and resumed only on unlock, not on
        // screen-on, so a locked screen never reloads ads.
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (adInForeground) {
                        SDKLog.d(logTag + " Screen sleep with ad in foreground, disable refresh");
                        cancelReloadTimer();
                    } else {
                        SDKLog.d(logTag + " Screen sleep but ad in background; refresh should already be disabled");
                    }
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    if (adInForeground) {
                        resumeRefresh();
                        SDKLog.d(logTag + " Screen wake / ad in foreground, reset refresh");
                    } else {
                        SDKLog.d(logTag + " Screen wake but ad in background; don't enable refresh");
                    }
                }
            }
        };
        // Rich ads need at least Gingerbread and a memory class above 16; otherwise load only logs
        // a warning.
        richAdsAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && Utils.getMemoryClass() > 16;
    }

    private void readLayoutAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Raw XML values such as "match_parent" or "320dp" are kept as strings and handed to
            // the banner unchanged.
            String requestedWidth = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");
            String requestedHeight = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
            SDKLog.d(logTag + " requested layout size: " + requestedWidth + " , " + requestedHeight);
            this.requestedWidth = requestedWidth;
            this.requestedHeight = requestedHeight;
        }
    }

    public BillboardAd(Context context) {
        super(context);
        init(context);
    }

    public BillboardAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        readLayoutAttributes(attrs);
        init(context);
    }

    public BillboardAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readLayoutAttributes(attrs);
        init(context);
    }

    /**
     * Create a BillboardAd view instance with the specified placeholder ID
     *
     * @param context     must be activity or activity's context (activity gives access
     *                    to current application information)
     * @param placementId identify the relevant place on the page
     */
    public BillboardAd(Context context, String placementId) {
        super(context);
        // The placement id is set before init; setPlacementId throws on null or empty.
        setPlacementId(placementId);
        init(context);
    }

    /**
     * Set the placeholder ID
     *
     * @param placementId identify the relevant place on the page
     */
    public void setPlacementId(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            throw new IllegalArgumentException("Placement id cannot be null nor empty");
        }
        this.placementId = placementId;
        adRequest.setPlacementId(this.placementId);
    }

    /**
     * @param seconds reload interval in seconds
     */
    public void setReloadInterval(int seconds) {
        reloadIntervalSec = seconds;
    }

    /**
     * Change the ad size
     *
     * @param params new ad size
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        SDKLog.d(logTag + " setLayoutParams : " + params.width + " , " + params.height);
        // Width and height are stored as pixel or constant values in text form, e.g. -1 for
        // match_parent.
        requestedWidth = String.valueOf(params.width);
        requestedHeight = String.valueOf(params.height);
        // Resizes the most recently created banner, which may not yet be the displayed one.
        if (newBanner != null) {
            newBanner.changeSize(requestedWidth, requestedHeight);
        }
    }

    /**
     * Sets BillboardAd visibility change listener
     *
     * @param listener ad visibility listener
     */
    public void setAdStateListener(AdStateListener listener) {
        adStateListener = listener;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Visibility drives refresh: becoming visible resumes or triggers loading, any other state
        // stops the timer.
        if (visibility == View.VISIBLE) {
            adInForeground = true;
            resumeRefresh();
        } else {
            adInForeground = false;
            cancelReloadTimer();
        }
    }

    /**
     * Registers the screen state receiver when attached to window
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on every attach and unregistered on detach or when the widget is closed.
        context.registerReceiver(screenStateReceiver, screenStateFilter);
    }

    /**
     * Performs necessary actions on View detached from window
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterScreenReceiver();
        mraidController.setIsAdVisible(false);
    }

    private void unregisterScreenReceiver() {
        try {
            // Unregistering twice, for example after closeWidget and then detach, throws; the
            // exception is logged and ignored.
            context.unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
            SDKLog.e(logTag + " Failed to unregister screen state broadcast receiver (never registered).");
        }
    }

    /**
     * Load ad to ad view. Skipped if placement id is not set or if rich ads are not allowed by device.
     */
    public void load() {
        if (TextUtils.isEmpty(placementId)) {
            SDKLog.d(logTag + " - placement id not set, skipping load");
        } else if (richAdsAllowed) {
            SDKLog.d(logTag + " load content");

            // Only one request runs at a time; calls made while a request is in flight are
            // dropped.
            if (requestThread == null) {
                requestThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SDKLog.d(logTag + " starting request thread");
                        RequestJsonAd request = new RequestJsonAd();
                        try {
                            // The response field is written on the request thread and read on the
                            // main thread by showAd.
                            response = (AdResponse) request.sendRequest(adRequest);
                            if (response != null) {
                                SDKLog.d(logTag + " response received");

                                // Showing the ad touches views, so it is posted to the main
                                // looper.
                                handler.post(showAdRunnable);

                                // onload event
                                TrackerService.sendHit(response.getHitUrlOnLoaded());
                            } else {
                                // server returned no ad
                                onLoadException(new RuntimeException("Empty server response. Is placementId correct?"));
                            }
                        } catch (Throwable t) {
                            onLoadException(t);
                        }
                        // Clearing the thread reference re-enables load for the next request or
                        // reload.
                        requestThread = clearRequestThread();
                        SDKLog.d(logTag + " finishing request thread");
                    }
                });
                requestThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        SDKLog.e(logTag + " Exception in request thread", ex);
                        // Also clears the reference if the thread dies, so a failure does not
                        // block later loads.
                        requestThread = clearRequestThread();
                    }
                });
                requestThread.start();
            }
        } else {
            SDKLog.w("Cannot request rich adds on low memory devices");
        }
    }

    final void cancelReloadTimer() {
        if (reloadTimer != null) {
            try {
                SDKLog.d(logTag + " cancel reload timer");
                reloadTimer.cancel();
                reloadTimer = null;
            } catch (Exception e) {
                SDKLog.e(logTag + " unable to cancel mReloadTimer", e);
            }
        }
    }

    final void resumeRefresh() {
        SDKLog.d(logTag + " response: " + response);
        // With a positive refresh interval the timer is restarted; with a response and a banner
        // shown, nothing happens; otherwise a fresh load starts.
        if ((response != null) && (response.getRefreshInterval() > 0)) {
            scheduleReload();
        } else if ((response != null) && (currentBanner != null)) {
            // NOOP
        } else {
            load();
        }
    }

    /**
     * Calculate optimal contents refresh time and sets current timer for it
     */
    private void scheduleReload() {
        SDKLog.d(logTag + " start reload timer");
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }

        int millis;
        if (response != null) {
            // The user interval is pushed into the response before reading it back, so the
            // effective interval comes from the response.
            response.setRefresh(reloadIntervalSec);
            if (response.getRefreshInterval() <= 0) {
                // don't refresh ad view if refresh interval is set to 0
                return;
            }
            // Seconds to milliseconds, e.g. a 45 s interval gives 45000 ms.
            millis = response.getRefreshInterval() * 1000;
        } else {
            // Without a response the retry delay is 30 s, or the user interval when it is between
            // 1 and 29 s; for example 10 gives 10000 ms.
            int seconds = 30;
            if (reloadIntervalSec > 0 && reloadIntervalSec < 30) {
                seconds = reloadIntervalSec;
            }
            millis = seconds * 1000;
        }

        // A load that ends while the ad is in the background schedules nothing; resumeRefresh
        // schedules again when the ad is back in the foreground.
        if (!adInForeground) {
            return;
        }
        // A new Timer is created for each schedule, and the previous one was cancelled above, so
        // only one reload is pending.
        reloadTimer = new Timer();
        SDKLog.d(logTag + " set timer: " + millis);
        reloadTimer.schedule(new BillboardAdTimerTask(this), millis);
    }

    final void loadNextAd() {
        SDKLog.d(logTag + " load next ad");
        load();
    }

    private void onLoadFailed(String msg) {
        SDKLog.w(logTag + " - loading ad failed: " + msg);
        removeCurrentBanner();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adStateListener != null) {
                    adStateListener.onAdReady(false);
                }
            }
        });
    }

    private void removeCurrentBanner() {
        // Runs on the main looper because it removes views; it also reschedules so a failed load
        // is retried later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentBanner != null) {
                    BillboardAd.this.removeView(currentBanner);
                }
                // The assignment returns null, leaving currentBanner cleared.
                currentBanner = clearCurrentBanner();
                setVisibility(GONE);
                // will close mraid
                if (mraidController != null) {
                    mraidController.onClosed();
                    mraidController.setIsAdVisible(false);
                }

                scheduleReload();
            }
        });
    }

    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                showAd();
            } catch (Exception e) {
                onLoadException(e);
            }
        }
    };

    private BillboardAdBanner newBanner;

    private void showAd() {
        // Only a billboard response with content is shown; empty or other ad types go through
        // onLoadFailed, which also reschedules.
        if (response.getType() == Ad.Type.BILLBOARD) {
            if (response.isEmpty()) {
                onLoadFailed("Received empty ad");
                return;
            }

            setVisibility(View.VISIBLE);

            if (requestedWidth != null && requestedHeight != null) {
                newBanner = new BillboardAdBanner(context, response, mraidController, requestedWidth, requestedHeight);
            } else {
                newBanner = new BillboardAdBanner(context, response, mraidController);
            }

            ViewGroup.LayoutParams bannerLp = newBanner.getLayoutParams();
            LayoutParams lp = new FrameLayout.LayoutParams(bannerLp.width, bannerLp.height, Gravity.CENTER);
            // The new banner is added before the old one is removed, so the view is never left
            // empty between ads.
            addView(newBanner, lp);


            // remove previous ad
            if (currentBanner != null) {
                BillboardAd.this.removeView(currentBanner);
            }

            currentBanner = newBanner;

            // show new ad
            if (currentBanner != null && currentBanner.isLoaded()) {
                // banner is ready
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // inform ad listener about successful load
                        if (adStateListener != null) {
                            adStateListener.onAdReady(true);
                        }
                    }
                });
            }

            // visibility event
            TrackerService.sendHit(response.getHitUrlOnVisible());
            // mark ad as visible
            mraidController.setIsAdVisible(true);
        } else if (response.getType() == Ad.Type.EMPTY) {
            onLoadFailed("Received empty placement");
        } else {
            onLoadFailed("Loaded ad is not a billboard");
        }

        // Runs after both success and failure so reloading continues in either case, while the ad
        // is in the foreground.
        scheduleReload();
    }

    private void onLoadException(final Throwable e) {
        SDKLog.w(logTag + " - loading ad failed: " + e.toString());
        // On an exception the banner is removed and a reload is scheduled through
        // removeCurrentBanner.
        removeCurrentBanner();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adStateListener != null) {
                    adStateListener.onFail(e);
                }
            }
        });
    }

    private Thread clearRequestThread() {
        return requestThread = null;
    }

    private BillboardAdBanner clearCurrentBanner() {
        return currentBanner = null;
    }

    @Override
    public void useCustomClose(boolean arg0) {

    }

    @Override
    public void closeWidget() {
        unregisterScreenReceiver();
        cancelReloadTimer();

        // Assumes a response exists; called only after an ad has been shown.
        TrackerService.sendHit(response.getHitUrlOnClose());

        // close ad view
        handler.post(new Runnable() {
            @Override
            public void run() {
                BillboardAd.this.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void openUrl(String url) {
        boolean intentSuccessful = Utils.sendOpenUrlIntent(url);
        // The open hit is sent only when the intent to open the URL actually started.
        if (intentSuccessful) {
            TrackerService.sendHit(response.getHitUrlOnOpen(url));
        }
    }

    @Override
    public void setOrientationProperties(MraidController.OrientationProperties properties) {

    }

    /**
     * Set custom variables on ad request.
     *
     * @param name  variable name.
     * @param value variable value.
     */
    public void setCustomRequestParam(String name, String value) {
        adRequest.setCustomRequestParam(name, value);
    }

    /**
     * Set keywords for ad request.
     *
     * @param keywords list containing keywords to request.
     */
    public void setKeywords(List keywords) {
        adRequest.setKeywords(keywords);
    }

    /**
     * Set map of numerical variables for ad request.
     *
     * @param numericalVariables map containing numerical variables to request.
     */
    public void setNumericalVariables(Map numericalVariables) {
        adRequest.setNumericalVariables(numericalVariables);
    }

    /**
     * Set map of cluster variables for ad request.
     *
     * @param clusterVariables map containing cluster variables to request.
     */
    public void setClusterVariables(Map clusterVariables) {
        adRequest.setClusterVariables(clusterVariables);
    }
}
