/*
 * Shows one interstitial ad full screen. onCreate reads the AdDescriptor and an optional web view
 * layer type from the launching intent, builds an AdOceanInterstitialAdRenderer, and puts its ad
 * view in a black full-screen layout with a close button. It then registers a close receiver and
 * starts loading. Outcomes leave through InterstitialCallbackReceiver broadcasts: an error if
 * setup fails and a closed event from onDestroy. Other code can end a running ad with
 * closeRunningAd, and InterstitialMraidHost drives the activity through finish and
 * hideCloseButton. adDescriptor is set before anything reads it, and methods that use adRenderer
 * or mCloseButton rely on onCreate having built them.
 */
package com.gemius.sdk.adocean.internal.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.AdActivity;
import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.util.CloseButtonUtils;
import com.gemius.sdk.adocean.internal.communication.TrackerService;
import com.gemius.sdk.adocean.internal.mraid.DefaultMraidControllerFactory;
import com.gemius.sdk.adocean.internal.mraid.MraidControllerFactory;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.adocean.internal.renderer.AdRenderer;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;

@SuppressLint("RtlHardcoded")
public class InterstitialAdActivity extends Activity {

    private static final String TAG = "InterstitialAdActivity";
    @NonNull
    private final MraidControllerFactory mraidControllerFactory = new DefaultMraidControllerFactory();
    public final static String EXTRA_AD_DESCRIPTOR = "ad_descriptor";
    public final static String EXTRA_WEBVIEW_LAYER_TYPE = "ad_layer_type";
    private AdDescriptor adDescriptor;
    private ImageView mCloseButton;
    private AdRenderer adRenderer;
    private TrackerService trackerService;
    private ErrorReporter errorReporter;

    /**
     * The same action is used by closeRunningAd and by the filter for mCloseReceiver. The
     * broadcast carries a descriptor so that several interstitials that are open at once can be
     * told apart by ad id.
     */
    public static final String FINISH_ACTIVITY_ACTION = "finish_intersitial_ad_activity";

    /**
     * Finishes this activity only when the broadcast descriptor's id equals its own id. Broadcasts
     * without extras or without a descriptor are ignored. The receiver is registered only after
     * adDescriptor has been read, so the comparison always has a descriptor to compare against.
     */
    final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            AdDescriptor ad = (AdDescriptor) extras.get(InterstitialAdActivity.EXTRA_AD_DESCRIPTOR);
            if (ad == null) {
                return;
            }
            long id = ad.getId();
            if (id == adDescriptor.getId()) {
                SDKLog.d(TAG, getIdTag() + " Received close request");
                InterstitialAdActivity.this.finish();
            }
        }
    };

    /**
     * Launches AdActivity with the descriptor and a layer type that may be null. onCreate reads
     * both back under these keys, and a null layer type stays null after the getSerializable cast.
     */
    public static void start(@NonNull Context context, @NonNull AdDescriptor adDescriptor, @Nullable Integer webviewLayerType) {
        Intent in = new Intent(context, AdActivity.class);
        in.putExtra(InterstitialAdActivity.EXTRA_AD_DESCRIPTOR, adDescriptor);
        in.putExtra(InterstitialAdActivity.EXTRA_WEBVIEW_LAYER_TYPE, webviewLayerType);
        context.startActivity(in);
    }

    /**
     * The broadcast is limited to this app's package. Every registered activity receives it, but
     * only the one whose ad id matches finishes.
     */
    public static void closeRunningAd(@NonNull Context context, @NonNull AdDescriptor adDescriptor) {
        Intent intent = new Intent(FINISH_ACTIVITY_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(InterstitialAdActivity.EXTRA_AD_DESCRIPTOR, adDescriptor);
        context.sendBroadcast(intent);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SDKLog.d(TAG, "AdActivity onCreate");
        super.onCreate(savedInstanceState);

        AdOceanDependencies dependencies = AdOceanDependencies.init(getApplicationContext());

        trackerService = dependencies.getTrackerService();
        errorReporter = dependencies.getCoreDependencies().getErrorReporter();

        // Any throwable that escapes the inner handlers is reported as fatal and then rethrown, so
        // the crash still happens.
        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            Integer webviewLayerType;
            // A missing bundle or descriptor, or a bad layer-type extra, is reported as non-fatal
            // and the activity finishes without sending an error broadcast.
            try {
                if (extras == null)
                    throw new RuntimeException("Null extras - missing AdDescriptor");
                adDescriptor = extras.getParcelable(EXTRA_AD_DESCRIPTOR);
                if (adDescriptor == null)
                    throw new RuntimeException("Null AdDescriptor");
                webviewLayerType = (Integer) extras.getSerializable(EXTRA_WEBVIEW_LAYER_TYPE);
            } catch (Throwable t) {
                SDKLog.e(TAG, "Error starting Interstitial Ad Activity", t);
                errorReporter.reportNonFatalError(t);
                finish();
                return;
            }

            try {
                // The result stays canceled unless the close button replaces it with RESULT_OK.
                setResult(Activity.RESULT_CANCELED);

                Window win = getWindow();
                win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // requestWindowFeature must be called before content is set, which is why window
                // setup comes before setupContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                setOrientation();

                // The renderer has to exist before setupContentView, because the layout embeds
                // adRenderer.getAdView().
                adRenderer = createAdOceanInterstitialAdRenderer(webviewLayerType);

                setupContentView();

                // From API 33 the receiver is registered as not exported, so only broadcasts from
                // this app reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(mCloseReceiver, new IntentFilter(FINISH_ACTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(mCloseReceiver, new IntentFilter(FINISH_ACTIVITY_ACTION));
                }
                // Visibility is reported to the tracker before loading starts.
                trackerService.notifyAdVisible(adDescriptor.getResponse());

                adRenderer.load();
            } catch (Throwable t) {
                SDKLog.d(getIdTag() + " Exception while creating InterstitialAd activity", t);
                errorReporter.reportNonFatalError(t);
                InterstitialCallbackReceiver.notifyError(this, adDescriptor, t.getMessage());
                finish();
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    /**
     * Sets content view. Subclasses may override this method to provide custom content.
     */
    protected void setupContentView() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        // The close button sits on the inner layout above the ad view. A tap sets RESULT_OK and
        // finishes, which leads to the closed broadcast in onDestroy.
        FrameLayout layout = createInnerLayout(adRenderer.getAdView());
        mCloseButton = CloseButtonUtils.addCloseButton(layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        rootLayout.addView(layout);

        setContentView(rootLayout);
    }

    /**
     * Creates inner layout which holds ad view
     *
     * @param adView ad view to show
     * @return inner layout
     */
    @NonNull
    protected FrameLayout createInnerLayout(View adView) {
        FrameLayout layout = new FrameLayout(this);

        // The ad view gets the display size in pixels, centered; for example, a 1080 by 2340 pixel
        // display gives a 1080 by 2340 view.
        Size displaySizePx = DisplayUtils.getDisplaySize(this, DisplayUtils.Unit.PX);

        layout.addView(adView, new FrameLayout.LayoutParams(
                displaySizePx.getWidth(),
                displaySizePx.getHeight(),
                Gravity.CENTER)
        );
        return layout;
    }

    /**
     * Creates ad renderer. Subclasses may override this method to
     * change ad renderer.
     *
     * @param webViewLayerType layer type for the ad web view, or null
     * @return ad renderer
     */
    @NonNull
    protected AdOceanInterstitialAdRenderer createAdOceanInterstitialAdRenderer(@Nullable Integer webViewLayerType) {
        AdOceanInterstitialAdRenderer adRenderer = new AdOceanInterstitialAdRenderer(this, adDescriptor, mraidControllerFactory, null);
        // Only onUrlOpen acts here: an open is tracked only when the URL was actually opened. The
        // expand, unexpand and closeWidget callbacks do nothing.
        adRenderer.setMraidHostCallback(new MraidHost.Callback() {

            @Override
            public void onExpand(AdDescriptor adDescriptor, String url) {

            }

            @Override
            public void onUnexpand(AdDescriptor adDescriptor) {

            }

            @Override
            public void onUrlOpen(AdDescriptor adDescriptor, String url, boolean opened) {
                if (opened) trackerService.notifyOpen(url, adDescriptor.getResponse());
            }

            @Override
            public void closeWidget(AdDescriptor adDescriptor) {

            }

        });
        adRenderer.setListener(new BroadcastingAdRendererListener(this));
        adRenderer.setWebViewLayerType(webViewLayerType);
        return adRenderer;
    }

    /**
     * If no orientation is requested yet, requests PORTRAIT or LANDSCAPE depending on preview orientation
     */
    protected void setOrientation() {
        // An orientation that is already requested, for example one set in the manifest, is kept.
        // Otherwise the activity goes landscape only when the preview orientation is landscape,
        // and portrait in every other case.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (PreviewSettings.getPreviewOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Each cleanup step is guarded separately so that one failure does not skip the rest. If
        // onCreate finished before registering the receiver, unregisterReceiver throws, and that
        // is only logged and reported.
        try {
            SDKLog.d(getIdTag() + " AdActivity onDestroy");
            super.onDestroy();
            try {
                unregisterReceiver(mCloseReceiver);
            } catch (Exception e) {
                SDKLog.w(TAG, "Error unregistering close receiver", e);
                errorReporter.reportNonFatalError(e);
            }
            // adRenderer is null when onCreate stopped before creating it.
            if (adRenderer != null) {
                adRenderer.onAdClosed();
            }
            // The closed event is sent only when a descriptor was read, because notifyClosed
            // builds its data URI from the ad id.
            try {
                AdDescriptor ad = adDescriptor;
                if (ad != null) {
                    SDKLog.d(TAG, getIdTag() + " Notify close");
                    InterstitialCallbackReceiver.notifyClosed(this, ad);
                }
            } catch (Exception e) {
                SDKLog.e(TAG, getIdTag() + " Error notifying close", e);
                errorReporter.reportNonFatalError(e);
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    /**
     * Temporarily lifts window layout limits while reading the default display's width and height,
     * then clears the flag again.
     */
    private Size getWindowSize(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        final Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Size windowSize = new Size(display.getWidth(), display.getHeight());
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        return windowSize;
    }

    /**
     * Needs setupContentView to have run first. true makes the button GONE and false makes it
     * VISIBLE.
     */
    public void hideCloseButton(boolean hideCloseButton) {
        mCloseButton.setVisibility(hideCloseButton ? View.GONE : View.VISIBLE);
    }

    /**
     * Gives the ad view the same centered, display-sized pixel parameters as createInnerLayout.
     * Nothing happens when the renderer has no view.
     */
    private void setAutoResize() {
        View adView = adRenderer.getAdView();
        if (adView != null) {
            Size displaySize = DisplayUtils.getDisplaySize(this, DisplayUtils.Unit.PX);
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    displaySize.getWidth(),
                    displaySize.getHeight(),
                    Gravity.CENTER)
            );
        }
    }

    /**
     * Produces "[42]" for ad id 42, and "[]" before the descriptor has been read.
     */
    private String getIdTag() {
        if (adDescriptor == null) {
            return "[]";
        }
        return "[" + adDescriptor.getId() + "]";
    }
}
