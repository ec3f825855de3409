/*
 * A WebView that shows one ad, loaded either from a URL or from HTML with a base URL, and reports
 * back to the host through listeners. Page-finished goes to the ad-loaded listener, size changes
 * after the first layout go to the MRAID size listener in dp, and window focus changes are
 * forwarded. Any requested file ending in mraid.js is served from a local copy, and a
 * JsMraidController is exposed to page scripts. Native code calls into the page through
 * executeJavaScript. Many callbacks report any Throwable to the ErrorReporter and then rethrow it.
 */
package com.gemius.sdk.adocean.internal.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.OnAdLoadedListener;
import com.gemius.sdk.adocean.internal.mraid.JavaScriptExecutor;
import com.gemius.sdk.adocean.internal.mraid.JsMraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.internal.communication.cookie.CookieHelper;
import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

public class AdOceanWebView extends WebView implements JavaScriptExecutor {
    private static final String TAG = "AdWebView";
    private static final String MRAID_JS_FILE_NAME = "mraid.js";
    private static final String MRAID_CONTROLLER_JS_OBJECT_NAME = "MraidController";

    private final ErrorReporter errorReporter;
    /**
     * Lets onSizeChanged skip the first size it receives, from the initial layout, and report only
     * later resizes.
     */
    private boolean mAfterInitialOnSizeChangedCall = false;
    /**
     * Set by clear(). From then on, page-finished events, including the one for about:blank, no
     * longer reach the ad-loaded listener.
     */
    private boolean mIsCleared;
    private OnAdLoadedListener adLoadedListener;
    private AdDescriptor adDescriptor;
    private MraidHost.AdContainerSizeChangeListener mSizeChangeListener;
    private OnWindowFocusChangedListener mWindowFocusChangedListener;
    private JsMraidController jsMraidController;

    /**
     * Set by the first touch and only ever set to true. It decides whether link navigation leaves
     * the WebView; see shouldOverrideUrlLoading.
     */
    private boolean mIsUserAction = false;

    @SuppressLint("SetJavaScriptEnabled")
    public AdOceanWebView(Context context) {
        super(context);

        Context appContext = context.getApplicationContext();
        AdOceanDependencies adOceanDependencies = AdOceanDependencies.init(appContext);
        errorReporter = adOceanDependencies.getCoreDependencies().getErrorReporter();

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        // The callback may fire after construction. Posting applies the value on the view's UI
        // thread, and until then the WebView's default user agent is in effect.
        adOceanDependencies.getUserAgentResolver().resolve(new Resolver.Callback<String>() {
            @Override
            public void onResolved(final String value) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SDKLog.d(TAG, "Set user agent: " + value);
                            settings.setUserAgentString(value);
                        } catch (Throwable t) {
                            // The failure is reported first, then rethrown, so it is recorded and
                            // still propagates.
                            errorReporter.reportFatalError(t);
                            throw t;
                        }
                    }
                });
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Lets the WebView rasterize content while offscreen, available from API 23.
            settings.setOffscreenPreRaster(true);
        }

        setWebChromeClient(new JsConsoleLoggingWebChromeClient(SDKLog.getLogger(), TAG + ".JS"));
        setWebViewClient(new CustomWebViewClient(errorReporter));

        setBackgroundColor(Color.TRANSPARENT);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, third-party cookies must be enabled per WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    @Deprecated
    protected void simulateWebViewUpdateInProgress() {
        throw new RuntimeException("Simulate WebView update in progress");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mIsUserAction = true;
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mWindowFocusChangedListener != null) {
            mWindowFocusChangedListener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    public void clear() {
        // The flag is set before loading about:blank, so the blank page's page-finished does not
        // announce an ad.
        mIsCleared = true;
        loadUrl("about:blank");
    }

    /**
     * A wide viewport plus overview mode zoom the page out to the screen width, and single-column
     * layout reflows the content to fit.
     */
    public void fitScreenWidth() {
        WebSettings webSettings = getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }

    public void setOnAdLoadedListener(OnAdLoadedListener pageFinishedListener) {
        this.adLoadedListener = pageFinishedListener;
    }

    public void setSizeChangeListener(MraidHost.AdContainerSizeChangeListener sizeChangeListener) {
        this.mSizeChangeListener = sizeChangeListener;
    }

    @SuppressLint("AddJavascriptInterface")
    public void setJsMraidController(@NonNull JsMraidController jsMraidController) {
        this.jsMraidController = jsMraidController;
        addJavascriptInterface(jsMraidController, MRAID_CONTROLLER_JS_OBJECT_NAME);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-adds the bridge removed on detach, so a view moved between windows keeps its MRAID
        // controller.
        if (jsMraidController != null) {
            setJsMraidController(jsMraidController);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeJavascriptInterface(MRAID_CONTROLLER_JS_OBJECT_NAME);
    }

    public void loadAd(AdDescriptor adDescriptor) {
        SDKLog.v(TAG, "Load " + adDescriptor);
        // The descriptor is kept so notifyAdLoaded can pass it to the listener. A data URL takes
        // priority. Otherwise getBaseUrl() is dereferenced, so it must be non-null.
        this.adDescriptor = adDescriptor;

        Uri dataUrl = adDescriptor.getDataUrl();
        if (dataUrl != null) {
            SDKLog.v(TAG, "Load URL: " + dataUrl);
            loadUrl(dataUrl.toString());
        } else {
            String baseUrl = adDescriptor.getBaseUrl().toString();
            SDKLog.v(TAG, "Load data by base URL: " + baseUrl);
            loadHtmlWithoutPagePadding(baseUrl, adDescriptor.getData());
        }
    }

    private void loadHtmlWithoutPagePadding(String baseUrl, String data) {
        data = removePagePadding(data);
        loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
    }

    public void setWindowFocusChangedListener(OnWindowFocusChangedListener listener) {
        this.mWindowFocusChangedListener = listener;
    }

    /**
     * Must run on the UI thread. The script's result is only logged.
     */
    public void invokeJavaScript(final String javaScript) {
        SDKLog.d("[JS call] " + javaScript);
        evaluateJavascript(javaScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                SDKLog.d("[JS result] " + javaScript + " -> " + value);
            }
        });
    }

    @Override
    public void executeJavaScript(final String javaScript) {
        // Posting lets callers on any thread run scripts, because evaluateJavascript has to be
        // called on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    invokeJavaScript(javaScript);
                } catch (Throwable t) {
                    errorReporter.reportFatalError(t);
                    throw t;
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        try {
            super.onSizeChanged(w, h, ow, oh);

            // The first call, from the initial layout, only flips the flag. Each later call
            // converts the new pixel size to dp and notifies the listener, if one is set.
            if (mAfterInitialOnSizeChangedCall) {
                if (mSizeChangeListener != null) {
                    mSizeChangeListener.onSizeChanged(DisplayUtils.pxToDp(getContext(), new Size(w, h)));
                }
            } else {
                mAfterInitialOnSizeChangedCall = true;
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            throw t;
        }
    }

    @NonNull
    private String removePagePadding(String data) {
        return data + "<script>" +
                "document.body.style.margin='0';" +
                "document.body.style.padding='0';" +
                "</script>";
    }

    public interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasWindowFocus);
    }

    private class CustomWebViewClient extends WebViewClient {
        private final ErrorReporter errorReporter;

        private CustomWebViewClient(ErrorReporter errorReporter) {
            this.errorReporter = errorReporter;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                SDKLog.v(TAG, "Should override");
                // Before any touch, navigation stays inside the WebView (false). After the user
                // has touched the view, every navigation is handed to an external open-URL intent
                // and blocked here (true).
                if (!mIsUserAction) {
                    return false;
                }

                Utils.sendOpenUrlIntent(view.getContext(), url);

                return true;
            } catch (Throwable t) {
                errorReporter.reportFatalError(t);
                throw t;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            SDKLog.v(TAG, "Load resource " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SDKLog.v(TAG, "Page started: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                SDKLog.v(TAG, "Page finished: " + url);

                // Skipped once clear() has run, so blanking the view is not reported as a loaded
                // ad.
                if (!mIsCleared) {
                    notifyAdLoaded();
                }
            } catch (Throwable t) {
                errorReporter.reportFatalError(t);
                throw t;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                // This is a suffix match on the whole URL. A path ending in mraid.js is served
                // locally, while mraid.js followed by a query string such as ?v=2 is not matched.
                if (url.endsWith(MRAID_JS_FILE_NAME)) {
                    SDKLog.v(TAG, "Returning local " + MRAID_JS_FILE_NAME + " for " + url);
                    return createMraidJsResponse();
                }
                // Other requests pass through to the default handling after their host is recorded
                // with the cookie helper, if it counts as a hit domain.
                setCookieHelperHitDomain(url);
                return super.shouldInterceptRequest(view, url);
            } catch (Throwable t) {
                errorReporter.reportFatalError(t);
                throw t;
            }
        }

        /**
         * This API 21+ overload repeats the string overload's logic. On those versions the WebView
         * calls this form.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                Uri url = request.getUrl();
                if (url.toString().endsWith(MRAID_JS_FILE_NAME)) {
                    SDKLog.v(TAG, "Returning local " + MRAID_JS_FILE_NAME + " for " + url);
                    return createMraidJsResponse();
                }
                setCookieHelperHitDomain(url.toString());
                return super.shouldInterceptRequest(view, request);
            } catch (Throwable t) {
                errorReporter.reportFatalError(t);
                throw t;
            }
        }

        protected void notifyAdLoaded() {
            if (adLoadedListener != null) {
                adLoadedListener.onAdLoaded(adDescriptor);
            }
        }

        private WebResourceResponse createMraidJsResponse() {
            // When getMraidJs returns null, the response still carries the JavaScript MIME type
            // but has a null stream.
            String mraidJs = MraidController.getMraidJs(getContext().getApplicationContext());
            InputStream inputStream = null;
            if (mraidJs != null) {
                inputStream = new ByteArrayInputStream(mraidJs.getBytes());
            } else {
                SDKLog.d(TAG, "createMraidJsResponse()    returning a 404");
            }
            return new WebResourceResponse("text/javascript", "UTF-8", inputStream);
        }

        private void setCookieHelperHitDomain(String url) {
            try {
                // URI.create throws on malformed URLs. Such failures are reported as non-fatal, so
                // request interception carries on.
                URI uri = URI.create(url);
                if (CookieHelper.isHitDomainUri(uri)) {
                    Config.get().getCookieHelperConfig().setHitDomain(uri, false);
                }
            } catch (Exception e) {
                errorReporter.reportNonFatalError(e);
            }
        }
    }
}
