/*
 * Hosts a single AdOceanWebView that shows the ad described by an AdDescriptor, and sizes itself
 * from the parent's Dimensions, preview overrides and the size in the ad response. The constructor
 * only builds and lays out the web view; the ad content is loaded only when load() is called.
 * MRAID requests for expand, resize, position and size are passed on to helper objects that act on
 * the web view. For billboards, onMeasure tracks orientation and the measured width so that a
 * match_parent width can shrink the height proportionally.
 */
package com.gemius.sdk.adocean.internal.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.webview.AdOceanWebView;
import com.gemius.sdk.adocean.internal.communication.dto.AdResponse;
import com.gemius.sdk.adocean.internal.mraid.AdContainerPosition;
import com.gemius.sdk.adocean.internal.mraid.JavaScriptExecutor;
import com.gemius.sdk.adocean.internal.mraid.JsMraidController;
import com.gemius.sdk.adocean.internal.mraid.MraidHost;
import com.gemius.sdk.adocean.internal.mraid.OrientationProperties;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;

import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
public class AdOceanAdView extends RelativeLayout {

    private static final String LOG_TAG = "BillboardAdBanner";


    /**
     * Orientation last seen, worked out from display width versus height; onMeasure compares
     * against it to spot rotations.
     */
    private OrientationProperties.Orientation mOrientation;
    private final AdOceanWebView mWebView;
    private final ExpandHelper mExpandHelper;
    private final ResizeHelper mResizeHelper;
    private final AdContainerPositionHelper mAdContainerPositionHelper = new AdContainerPositionHelper();
    private final ViewSizeHelper mViewSizeHelper = new ViewSizeHelper();

    /**
     * Layer type captured right after the web view is created; setWebViewLayerType(null) restores
     * it.
     */
    private final int originalWebViewLayerType;

    @NonNull
    private final AdDescriptor adDescriptor;
    private OnAdLoadedListener onAdLoadedListener;

    /**
     * Becomes true only when the web view's loadAd returns without throwing.
     */
    private boolean mIsLoaded = false;

    /**
     * Never null after construction; a preview override can replace it in updateDimensions.
     */
    private Dimensions parentDimensions;

    /**
     * Stays 0 until a billboard measure pass records a width; while it is 0, height scaling uses
     * the display width instead.
     */
    private int mMeasuredWidthPx;

    public AdOceanAdView(@NonNull final Context context,
                         @NonNull AdDescriptor adDescriptor,
                         @Nullable Dimensions parentDimensions) {
        super(context);

        Dependencies dependencies = Dependencies.init(context.getApplicationContext());
        Executor mainThreadExecutor = dependencies.getMainThreadExecutor();
        // Both helpers share the main-thread executor taken from Dependencies.
        mExpandHelper = new ExpandHelper(mainThreadExecutor);
        mResizeHelper = new ResizeHelper(mainThreadExecutor);

        this.adDescriptor = adDescriptor;

        if (parentDimensions != null) {
            this.parentDimensions = parentDimensions;
        } else {
            // With no parent dimensions, both axes behave as wrap_content, so the size comes from
            // the response (or 300x50 dp by default).
            this.parentDimensions = new Dimensions(Dimension.wrapContent(), Dimension.wrapContent());
        }
        mWebView = createWebView();
        originalWebViewLayerType = mWebView.getLayerType();
        // Must run after adDescriptor is assigned, because it reads the response's width and
        // height.
        updateDimensions();

        addView(mWebView, getWebViewLayoutParams());

        mOrientation = getOrientation(context);
    }


    public void load() {
        loadAd(adDescriptor);
    }

    private static OrientationProperties.Orientation getOrientation(final Context context) {
        Size displaySize = DisplayUtils.getDisplaySize(context, DisplayUtils.Unit.DP);
        return (displaySize.getWidth() > displaySize.getHeight()) ? OrientationProperties.Orientation.LANDSCAPE
                : OrientationProperties.Orientation.PORTRAIT;
    }

    @NonNull
    public AdDescriptor getAdDescriptor() {
        return adDescriptor;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener onAdLoadedListener) {
        this.onAdLoadedListener = onAdLoadedListener;
    }

    public JavaScriptExecutor getMraidJavaScriptExecutor() {
        return mWebView;
    }

    public void setJsMraidController(@NonNull JsMraidController jsMraidController) {
        mWebView.setJsMraidController(jsMraidController);
    }

    /**
     * Equal dimensions only replace the stored value without another layout pass; a preview
     * override still wins inside updateDimensions.
     */
    public void changeSize(Dimensions dimensions) {
        boolean sizeHasChanged = !dimensions.equals(this.parentDimensions);
        this.parentDimensions = dimensions;
        if (sizeHasChanged) {
            updateDimensions();
        }
    }

    public void clear() {
        if (mWebView != null) {
            mWebView.clear();
        }
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void setSizeChangeListener(MraidHost.AdContainerSizeChangeListener adContainerSizeChangeListener) {
        mWebView.setSizeChangeListener(adContainerSizeChangeListener);
    }

    /**
     * Measured on the web view, which expand and resize move, whereas the default position below
     * is measured on this container.
     */
    public AdContainerPosition getAdContainerCurrentPosition() {
        return mAdContainerPositionHelper.getPositionOfViewWithoutSystemBars(mWebView);
    }

    public AdContainerPosition getAdContainerDefaultPosition() {
        return mAdContainerPositionHelper.getPositionOfViewWithoutSystemBars(this);
    }

    @SuppressWarnings("unused")
    public void expand(@Nullable String url, ExpandListener expandListener) {
        if (mWebView == null) {
            SDKLog.w("Cannot expand, webView is null");
        } else {
            mExpandHelper.expandView(mWebView, expandListener);
        }
    }

    public void unexpand() {
        if (mWebView == null) {
            SDKLog.w("Cannot undo view expansion, webView is null");
        } else {
            mExpandHelper.unexpandView(mWebView);
        }
    }

    public void resize(ResizeProperties resizeProperties, ResizeListener resizeListener) {
        // The resize starts from the web view's current on-screen position in dp.
        ResizeParams params = new ResizeParams(getAdContainerCurrentPosition(), resizeProperties);
        mResizeHelper.resizeView(mWebView, params, resizeListener);
    }

    public void unresize() {
        mResizeHelper.unresizeView(mWebView);
    }

    public Size getAdContainerSizeInDp() {
        // The helper returns the web view's size in px, which is converted here to dp for MRAID.
        Size sizeInPx = mViewSizeHelper.getSizeInPxOnceViewIsReady(mWebView);
        return DisplayUtils.pxToDp(getContext(), sizeInPx);
    }

    /**
     * Passing null puts back the layer type the web view had when it was created.
     */
    public void setWebViewLayerType(@Nullable Integer layerType) {
        if (layerType == null) {
            mWebView.setLayerType(originalWebViewLayerType, null);
        } else {
            mWebView.setLayerType(layerType, null);
        }
    }

    /**
     * Only billboards are tracked. A measure spec equal to the full display size in px passes
     * straight through, leaving the stored width and orientation unchanged. A rotation always
     * records the new width. In the same orientation, a width is recorded only when it is narrower
     * than the screen and differs from the stored one. Example: on a 1080x1920 portrait display a
     * spec width of 1000 is recorded; a later spec width of 1080 is not.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adDescriptor.getType() != AdType.BILLBOARD) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        Size displaySize = DisplayUtils.getDisplaySize(getContext(), DisplayUtils.Unit.PX);
        int screenHeight = displaySize.getHeight();
        int screenWidth = displaySize.getWidth();
        if (newHeight == screenHeight && newWidth == screenWidth) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        OrientationProperties.Orientation newOrientation = screenWidth > screenHeight ?
                OrientationProperties.Orientation.LANDSCAPE :
                OrientationProperties.Orientation.PORTRAIT;

        if (mOrientation != newOrientation) {
            // Recording a width calls updateDimensions and so setLayoutParams, which asks for
            // another layout. The next pass has the same orientation and width, so it records
            // nothing and the loop stops.
            updateMeasuredWidth(newWidth);
        } else if (newWidth < screenWidth && mMeasuredWidthPx != newWidth) {
            updateMeasuredWidth(newWidth);
        }

        // Updated after the comparison so that the next pass falls into the same-orientation
        // branch.
        mOrientation = newOrientation;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateMeasuredWidth(int newValue) {
        mMeasuredWidthPx = newValue;
        SDKLog.d("mMeasuredWidthPx has changed to " + mMeasuredWidthPx + " px");
        updateDimensions();
    }

    @NonNull
    private RelativeLayout.LayoutParams getWebViewLayoutParams() {
        // The web view fills this container and is centred in it.
        LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return webViewParams;
    }

    private void updateDimensions() {
        // A preview size overrides the parent's size and overwrites the stored parentDimensions,
        // so later changeSize calls are overridden again.
        Dimensions dimensionsFromPreview = PreviewSettings.getPreviewDimensions();
        if (dimensionsFromPreview != null) {
            parentDimensions = dimensionsFromPreview;
        }

        if (parentDimensions == null) {
            return;
        }

        updateDimensions(parentDimensions);
    }

    private void updateDimensions(Dimensions parentDimensions) {
        updateDimensions(parentDimensions.getHeight(), parentDimensions.getWidth());
    }

    /**
     * Height: wrap_content and match_parent both become the response height in dp (default 50).
     * Width: wrap_content becomes the response width in dp (default 300). A match_parent width is
     * kept, but the height is scaled down to keep the ad's aspect ratio. Explicit values pass
     * through unchanged. Example: parent match_parent x wrap_content with a 320x100 response gives
     * match_parent width and 100 dp height, possibly reduced.
     */
    private void updateDimensions(Dimension parentHeight, Dimension parentWidth) {
        Dimension height = parentHeight;
        if (parentHeight.getType() == Dimension.Type.WRAP_CONTENT || parentHeight.getType() == Dimension.Type.MATCH_PARENT) {
            height = Dimension.of(getHeightDpFromResponseOrDefault(), Dimension.Unit.DP);
        }

        Dimension width = parentWidth;
        if (parentWidth.getType() == Dimension.Type.WRAP_CONTENT) {
            width = Dimension.of(getWidthDpFromResponseOrDefault(), Dimension.Unit.DP);
        } else if (parentWidth.getType() == Dimension.Type.MATCH_PARENT) {
            height = scaleDownHeightIfNeeded(height);
        }

        SDKLog.d("updateLayoutParams, change: mParentWidth " + parentWidth + " -> width " + width + ", mParentHeight " + parentHeight + " -> height " + height);
        setLayoutParams(height, width);
    }

    private void setLayoutParams(Dimension height, Dimension width) {
        int widthDimension = width.toLayoutParamDimension(getContext());
        int heightDimension = height.toLayoutParamDimension(getContext());
        SDKLog.d("setLayoutParams");
        // The params are FrameLayout.LayoutParams centred with Gravity.CENTER, and they replace
        // any params this view already had.
        setLayoutParams(new FrameLayout.LayoutParams(widthDimension, heightDimension, Gravity.CENTER));
    }

    /**
     * The scale is the available width in px divided by the ad's own width in px, and it is only
     * ever applied to shrink the height. Example at density 3: 720 px available and a 300 dp ad
     * (900 px) give a scale of 0.8, so a 50 dp (150 px) height becomes 120 px. With 1080 px
     * available, the scale is 1.2, giving 180 px, which is larger, so the original dp dimension is
     * returned.
     */
    private Dimension scaleDownHeightIfNeeded(Dimension dimension) {
        float maxWidthPx = getScreenWidthOrMeasuredWidthPx();
        SDKLog.d("scaleDownHeightIfNeeded maxWidthPx " + maxWidthPx);
        int predefinedWidthPx = DisplayUtils.dpToPx(getContext(), getWidthDpFromResponseOrDefault());

        float scale = maxWidthPx / predefinedWidthPx;

        int heightPx = dimension.getValueAsPxInt(getContext());
        // Adding 0.5 before truncating rounds a non-negative height to the nearest pixel.
        int newHeight = (int) (scale * heightPx + 0.5f);
        if (newHeight <= heightPx) {
            heightPx = newHeight;
            dimension = Dimension.of(heightPx, Dimension.Unit.PX);
        }

        return dimension;
    }

    private int getWidthDpFromResponseOrDefault() {
        AdResponse response = adDescriptor.getResponse();
        // A width of zero or less in the response falls back to 300 dp.
        return (response.getWidth() > 0) ? response.getWidth() : 300;
    }

    private int getHeightDpFromResponseOrDefault() {
        AdResponse response = adDescriptor.getResponse();
        // A height of zero or less in the response falls back to 50 dp.
        return (response.getHeight() > 0) ? response.getHeight() : 50;
    }

    private float getScreenWidthOrMeasuredWidthPx() {
        // Prefer the last measured width, fall back to the display width
        if (mMeasuredWidthPx > 0) {
            return mMeasuredWidthPx;
        }

        return DisplayUtils.getDisplaySize(getContext(), DisplayUtils.Unit.PX).getWidth();
    }

    @NonNull
    @SuppressLint("AddJavascriptInterface")
    private AdOceanWebView createWebView() {
        AdOceanWebView adOceanWebView = new AdOceanWebView(getContext());

        AdResponse response = adDescriptor.getResponse();
        if (response.getType() == AdType.INTERSTITIAL) {
            // Interstitials get no overscroll effect inside the web view.
            adOceanWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        adOceanWebView.setOnAdLoadedListener(new OnAdLoadedListener() {
            @Override
            public void onAdLoaded(AdDescriptor adDescriptor) {
                notifyAdLoaded(adDescriptor);
            }
        });
        // The expand helper receives the web view's window focus changes.
        adOceanWebView.setWindowFocusChangedListener(mExpandHelper);

        return adOceanWebView;
    }

    protected void notifyAdLoaded(AdDescriptor adDescriptor) {
        if (onAdLoadedListener != null) {
            onAdLoadedListener.onAdLoaded(adDescriptor);
        }
    }

    private void onAdLoaded() {
        mIsLoaded = true;
    }

    /**
     * Any Throwable from loading is logged at debug level and swallowed; mIsLoaded then stays
     * false and no exception reaches the caller.
     */
    private void loadAd(AdDescriptor adDescriptor) {
        try {
            mWebView.loadAd(adDescriptor);

            onAdLoaded();
        } catch (Throwable exception) {
            SDKLog.d(LOG_TAG, "Exception in show content", exception);
        }
    }

    public interface CloseButtonListener {
        void onCloseButtonClick();
    }
}
