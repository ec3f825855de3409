/*
 * Shows an ad in a WebView inside a RelativeLayout, links the page to an MRAID controller and
 * sizes the banner from width and height strings. Each constructor stores the layout strings and
 * then calls setupWebView. That method configures the WebView, registers this banner as the
 * controller's script target, applies the first layout params and starts loading the ad, then
 * marks the banner loaded. Later size requests from changeSize and onMeasure recompute through
 * applyLayoutParams. The WebViewClient opens links the user touched through an intent and answers
 * any request for mraid.js with the controller's script.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gemius.sdk.adocean.AdOceanConfig;
import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.communication.RequestUrlAd;
import com.gemius.sdk.adocean.internal.mraid.MraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidWebviewInterface;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.internal.communication.HTTPUtils;
import com.gemius.sdk.internal.communication.UserAgentBuilder;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * WebView on which ad is displayed. Note that
 * clicking this banner produces starting activity, that opens url defined in the content.
 *
 */
public class BillboardAdBanner extends RelativeLayout implements MraidWebviewInterface {

    /**
     * Tag for Logging
     */
    private final String TAG = "BillboardAdBanner";

    /**
     * Web view displaying content
     */
    private WebView webView;

    /**
     * Ad response
     */
    private AdResponse adResponse;

    /**
     * Flag indicating whether this web view was properly loaded
     */
    private boolean loaded = false;

    /**
     * MRAID controller
     */
    private MraidController mraidController;

    /**
     * Flag indicating if user touched the web view (to distinguish user
     * triggered links and those fired by scripts on the website)
     */
    boolean userTouched = false;

    /**
     * Handler for posting JavaScript calls to the web view
     */
    private final Handler handler = new Handler();
    /**
     * Pixel size from the last applyLayoutParams call, reset to 0 on each call; it may also hold
     * the MATCH_PARENT constant.
     */
    private int width;
    private int height;
    /**
     * Size strings such as "320px", a layout constant as text, or "" (empty makes
     * applyLayoutParams set nothing unless preview settings fill it).
     */
    private String layoutWidth;
    private String layoutHeight;

    /**
     * Parent-offered width saved by onMeasure for billboard ads; when above 0 it replaces the
     * screen width in the MATCH_PARENT stretch.
     */
    private int measuredScreenWidth;

    private Context context;

    /**
     * Checks if any orientation change occured
     */
    int wasLandscape = 0;

    /**
     * Initializes web view in the billboard.
     *
     * @param context            context
     * @param adResponse         ad response
     * @param mraidController    MRAID controller
     */
    public BillboardAdBanner(Context context, AdResponse adResponse, MraidController mraidController) {
        super(context);

        this.adResponse = adResponse;
        this.mraidController = mraidController;

        // Both default to the WRAP_CONTENT constant as text ("-2"), which is not digits-only and
        // so gets no "px" suffix.
        this.layoutWidth = String.valueOf(WindowManager.LayoutParams.WRAP_CONTENT);
        this.layoutHeight = String.valueOf(WindowManager.LayoutParams.WRAP_CONTENT);

        setupWebView(context);
    }

    /**
     * Initializes web view in the billboard.
     *
     * @param context            context
     * @param adResponse         ad response
     * @param mraidController    MRAID controller
     */
    public BillboardAdBanner(Context context, AdResponse adResponse, MraidController mraidController, String layoutWidth, String layoutHeight) {
        super(context);

        this.adResponse = adResponse;
        this.mraidController = mraidController;

        // A null becomes "", so that dimension blocks applyLayoutParams unless preview settings
        // supply a value.
        this.layoutWidth = (layoutWidth == null) ? "" : layoutWidth;
        this.layoutHeight = (layoutHeight == null) ? "" : layoutHeight;
        // Only a positive all-digit value gets a unit, for example "320" becomes "320px"; "0" and
        // "" stay as they are.
        if (this.layoutWidth.length() > 0 && TextUtils.isDigitsOnly(this.layoutWidth) && Integer.valueOf(this.layoutWidth) > 0)
            this.layoutWidth += "px";

        if (this.layoutHeight.length() > 0 && TextUtils.isDigitsOnly(this.layoutHeight) && Integer.valueOf(this.layoutHeight) > 0)
            this.layoutHeight += "px";

        setupWebView(context);
    }

    private void setupWebView(Context context){
        this.context = context;
        // Move events are consumed here and never reach the WebView. Any other touch sets
        // userTouched, which shouldOverrideUrlLoading reads to decide whether a navigation opens
        // outside the banner.
        webView = new WebView(getContext()) {
            @Override
            public final boolean onTouchEvent(MotionEvent event) {
                // ignore all move touch events
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }

                userTouched = true;
                return super.onTouchEvent(event);
            }
        };
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(UserAgentBuilder.getUserAgentMainThread());
        webView.setWebChromeClient(new BillboardChromeClient());
        webView.setWebViewClient(new BillboardWebViewClient());
        // Below API 17 every public method of an exposed object, reflection included, is open to
        // the page's script, so the bridge is only added from API 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Page scripts reach the controller under the name "MraidController".
            webView.addJavascriptInterface(mraidController, "MraidController");
        }
        // Transparent background, so only the ad content is visible over the parent.
        webView.setBackgroundColor(0x00000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (adResponse.getType() == Ad.Type.INTERSTITIAL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Must come before loading starts so that calls the controller makes during load reach
        // invokeJavascript.
        mraidController.setJsInterface(this);
        // true selects RelativeLayout params for this first sizing; later calls use FrameLayout
        // params.
        applyLayoutParams(true);

        LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(webView, rlp);
        // Orientation stored as 1 for landscape and 0 for portrait; onMeasure compares against it
        // to detect rotation.
        wasLandscape = Utils.getScreenWidthPx() > Utils.getScreenHeightPx() ? 1 : 0;

        try {
            String content = adResponse.getData();
            String baseUrl = adResponse.getDataUrl();

            String baseEmitterUrl = AdOceanConfig.getEmitterHost();
            if (baseUrl != null) {
                // Below API 11 the content is downloaded first instead of being loaded via loadUrl
                if (Build.VERSION.SDK_INT >= 11) {
                    // The page is loaded straight from its URL, and mraid.js is served by
                    // shouldInterceptRequest. The early return skips the margin script appended
                    // below.
                    webView.loadUrl(baseUrl);
                    notifyLoaded();
                    return;
                } else {
                    // Below API 11 the page is fetched here, and its own base URL replaces the
                    // emitter host so relative links resolve against the ad's origin.
                    RequestUrlAd emitterUrl = new RequestUrlAd();
                    content = (String) emitterUrl.loadUrl(baseUrl);
                    baseEmitterUrl = HTTPUtils.getBaseUrl(baseUrl);
                }
            }

            // The pattern matches an opening <script src="mraid.js"> tag with any spacing.
            // Replacing it with "<script>" plus the script body lets the tag's existing closing
            // tag end the inlined script.
            if (Build.VERSION.SDK_INT < 11) {
                /*
                 * Below API 11 requests for mraid.js are not intercepted,
                 * so the MRAID script is inlined into the tag.
                 */
                content = content.replaceFirst("<\\s*script\\s+src\\s*=\\s*\"\\s*mraid.js\\s*\"\\s*>",
                        "<script>" + MraidController.getMraidJs());
            }
            // Clears the body's margin and padding so the ad sits flush with the banner edges.
            content += "<script>"
                    + "document.body.style.margin='0';document.body.style.padding='0';</script>";

            // The base URL is the emitter host, unless the pre-API-11 branch replaced it with the
            // fetched page's base.
            webView.loadDataWithBaseURL(baseEmitterUrl, content, "text/html", "UTF-8", null);
            // loaded is set once loading has been started, not when the page has finished.
            notifyLoaded();

        } catch (Throwable e) {
            // Any failure is only logged; the controller is not notified and isLoaded stays false.
            SDKLog.d(TAG + " Exception in show content", e);
        }
    }

    /**
     * Both arguments must be non-null, because equals is called on them. A value is compared with
     * the stored string before any "px" is added, so passing "320" while "320px" is stored counts
     * as a change and ends with the same value.
     */
    public void changeSize(String layoutWidth, String layoutHeight) {
        boolean changed = false;
        if (!layoutWidth.equals(this.layoutWidth)) {
            changed = true;
            this.layoutWidth = layoutWidth;
            if (TextUtils.isDigitsOnly(this.layoutWidth) && Integer.valueOf(this.layoutWidth) > 0)
                this.layoutWidth += "px";
        }

        if (!layoutHeight.equals(this.layoutHeight)) {
            changed = true;
            this.layoutHeight = layoutHeight;
            if (TextUtils.isDigitsOnly(this.layoutHeight) && Integer.valueOf(this.layoutHeight) > 0)
                this.layoutHeight += "px";
        }

        // Layout is only re-applied when at least one string differs, which avoids needless layout
        // requests.
        if (changed) {
            applyLayoutParams(false);
        }
    }

    @SuppressLint("InlinedApi")
    private void applyLayoutParams(boolean firstBuild) {
        // Reset so that a value parsed as 0 falls through to the fallback sizes below.
        width = 0;
        height = 0;
        // Check if preview mode is active. In such case we take width and height from the {@link PreviewSettings}.
        if (PreviewSettings.getPreviewWidth() != null) {
            layoutWidth = PreviewSettings.getPreviewWidth();
        }
        if (PreviewSettings.getPreviewHeight() != null) {
            layoutHeight = PreviewSettings.getPreviewHeight();
        }

        // Get display density.
        float scale = context.getResources().getDisplayMetrics().density;
        // Set layout parameters.
        if (layoutWidth.length() > 0 && layoutHeight.length() > 0) {

            // Parse height and width.
            width = Utils.parseLayoutValue(layoutWidth, scale);
            height = Utils.parseLayoutValue(layoutHeight, scale);
            // If height or width are empty, use the ad's size if defined, otherwise a default of 300 x 50 dp.
            if (height == 0) {
                if (adResponse.getHeight() > 0) {
                    height = (int) (adResponse.getHeight() * scale + 0.5f);
                } else {
                    height = (int) (50 * scale + 0.5f);
                }
            }

            // A width that parses to 0 uses the ad's width or 300 dp; at density 2 that gives 600
            // px.
            if (width == 0) {
                if (adResponse.getWidth() > 0) {
                    width = (int) (adResponse.getWidth() * scale + 0.5f);
                } else {
                    width = (int) (300 * scale + 0.5f);
                }
                // This check is reached only when the width parsed to 0. With the MATCH_PARENT
                // text the banner fills the parent, and the height is scaled by the screen-to-ad
                // width ratio.
                if (layoutWidth.equals(String.valueOf(WindowManager.LayoutParams.MATCH_PARENT))) {
                    float screenWidth = Utils.getScreenWidthPx();
                    if(measuredScreenWidth > 0){
                        SDKLog.d("setLayoutParams screenWidthIn ");
                        screenWidth = measuredScreenWidth;
                    }

                    SDKLog.d("setLayoutParams screenWidth " + screenWidth);
                    // Example: screen 480 and width 600 give a ratio of 0.8, so height 100 becomes
                    // (int)(80 + 0.5) = 80. On a 1080 screen the ratio is 1.8, 180 exceeds 100 and
                    // the height stays 100, so the height only ever shrinks.
                    float ratio = screenWidth / width;
                    width = WindowManager.LayoutParams.MATCH_PARENT;
                    int stretchedHeight = (int) (height * ratio + 0.5f);
                    if (stretchedHeight > height) {
                    }
                    else{
                        height = stretchedHeight;
                    }
                }
            }
            SDKLog.d("setLayoutParams change mStrLayoutWidth " + layoutWidth + " mWidth " + width + " mStrLayoutHeight " + layoutHeight + " mHeight " + height);
            // Sets banner size.
            if(firstBuild) {
                SDKLog.d("setLayoutParams firstBuild ");
                setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            }
            else{
                SDKLog.d("setLayoutParams secondBuild ");
                setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only billboard ads adapt to the space offered; other types measure normally.
        if(adResponse.getType() != Ad.Type.BILLBOARD){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int curScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int curScreenHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Otherwise, this causes infinite loop
        if(curScreenHeight == Utils.getScreenHeightPx() && curScreenWidth == Utils.getScreenWidthPx()){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        boolean currentLandscape = Utils.getScreenWidthPx() > Utils.getScreenHeightPx();
        // On rotation, the width offered now becomes the stretch base and the layout is
        // recomputed.
        if (wasLandscape != (currentLandscape ? 1 : 0)) {
            SDKLog.d("setLayoutParams screenWidthIn 1111");
            measuredScreenWidth = curScreenWidth;

            applyLayoutParams(false);
        } else if (curScreenWidth < Utils.getScreenWidthPx() && measuredScreenWidth != curScreenWidth) {
            SDKLog.d("setLayoutParams screenWidthIn 222");
            measuredScreenWidth = curScreenWidth;

            applyLayoutParams(false);
        }

        // Updated after the comparison so that the next pass detects only a new rotation.
        wasLandscape = currentLandscape ? 1 : 0;

        // Measures with the specs as given; params set above take effect on the following layout
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Notifies the MRAID controller and marks the banner as loaded
     */
    private void notifyLoaded() {
        // The controller is notified before the flag is set.
        mraidController.onLoaded();
        loaded = true;
    }

    @Override
    public void invokeJavascript(final String javaScript) {
        // The Handler is bound to the looper of the thread that built the banner, so the WebView
        // call runs there whatever thread the controller calls from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A "javascript:" URL runs the script in the current page instead of navigating.
                webView.loadUrl(new StringBuilder("javascript:").append(javaScript).toString());
            }
        });
    }

    /**
     * Checks if this banner was properly loaded.
     *
     * @return true if this {@link BillboardAdBanner} was properly loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    private final class BillboardChromeClient extends WebChromeClient {

        @TargetApi(8)
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Produces, for example, "[JS] ad.js:12 - text", or "[JS] text" when there is no
            // source.
            String message = "[JS] ";
            if (consoleMessage.sourceId() != null && consoleMessage.sourceId().length() > 0) {
                message += consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " - ";
            }
            message += consoleMessage.message();
            switch (consoleMessage.messageLevel()) {
                case WARNING:
                    SDKLog.w(message);
                    break;
                case DEBUG:
                case LOG:
                    SDKLog.d(message);
                    break;
                case TIP:
                    SDKLog.i(message);
                    break;
                case ERROR:
                    SDKLog.e(message);
                    break;
                default:
                    break;
            }

            // Returning false leaves the WebView's own console handling in place.
            return false;
        }
    }

    private final class BillboardWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {

            // handle links clicked by user (not spawned by any JavaScript)
            if (userTouched) {
                userTouched = false;
                Utils.sendOpenUrlIntent(url);
                return true;
            }
            return false;
        }

        @TargetApi(11)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Any URL ending in mraid.js, from any host, is answered with the local script.
            if (url.endsWith("mraid.js")) {
                return createMraidJsResponse();
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /**
         * The API 21 overload receives a request object and applies the same mraid.js rule.
         */
        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.endsWith("mraid.js")) {
                return createMraidJsResponse();
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @TargetApi(11)
        private WebResourceResponse createMraidJsResponse() {
            String mraidJs = MraidController.getMraidJs();
            InputStream stream = null;

            // Without a script the response has a null stream, and the log reports it as a 404.
            if (mraidJs != null) {
                stream = new ByteArrayInputStream(mraidJs.getBytes());
            } else {
                SDKLog.d(TAG + " createMraidJsResponse()    returning a 404");
            }

            return new WebResourceResponse("text/javascript", "UTF-8", stream);
        }
    }

}
