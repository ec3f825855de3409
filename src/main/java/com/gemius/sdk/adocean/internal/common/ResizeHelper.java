/*
 * Moves a view out of its parent into a container with a close button, placed on the activity's
 * content root at a size and offset given in dp, and later puts the view back. resizeView posts
 * its work to the main-thread executor. The first call saves the original parent and layout
 * params, finds the content root and creates the container. Later calls made before unresizeView
 * only update the container's layout params. unresizeView detaches the container, re-adds the view
 * with its saved params and clears the saved state. The static ensureResizePossible validates a
 * request in dp and throws ResizeException when the close region or the ad would not fit.
 */
package com.gemius.sdk.adocean.internal.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.util.CloseButtonUtils;
import com.gemius.sdk.adocean.internal.mraid.AdContainerPosition;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeException;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;

import java.util.concurrent.Executor;

/**
 * This class is responsible for resizing a view and returning the resized view
 * to its original place with its original size.
 */
public class ResizeHelper {

    // Size of the close event region in dp.
    private static final int CLOSE_BUTTON_SIZE_DP = 50;

    @NonNull
    private final Executor mainThreadExecutor;

    /**
     * Listener from the latest resizeView call; it also receives close-button clicks.
     */
    private ResizeListener mListener;

    /**
     * Both are null before the first resize and after unresize. A non-null container makes
     * resizeView update the existing container instead of creating a new one.
     */
    @Nullable
    private ViewGroup mResizeParent;
    @Nullable
    private FrameLayout mContainer;

    /**
     * Saved once per resize session, so repeated resizes keep the first parent and not the
     * container.
     */
    @Nullable
    private ViewGroup mOriginalParent;
    @Nullable
    private ViewGroup.LayoutParams mOriginalLayoutParams;

    public ResizeHelper(@NonNull Executor mainThreadExecutor) {
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public void resizeView(@NonNull final View view, @NonNull final ResizeParams resizeParams,
            @NonNull final ResizeListener listener) {
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mListener = listener;

                try {
                    // Both lookups are skipped once done, because after the first resize the
                    // view's parent is the container, not its original parent.
                    saveOriginalStateIfNeeded(view);
                    findResizeParentIfNeeded(view);
                    // For example, a second resizeView with a new width keeps the same container
                    // and only swaps its layout params.
                    if (mContainer == null) {
                        actuallyResizeView(view, resizeParams);
                    } else {
                        updateResize(resizeParams);
                    }
                } catch (ResizeException e) {
                    SDKLog.e("Resize failure", e);
                    notifyResizeError(e);
                }
            }
        });
    }

    private void notifyResizeError(ResizeException e) {
        if (mListener != null) {
            mListener.onResizeError(e);
        }
    }

    /**
     * Recomputes the margins against the resize parent's current width and height.
     */
    private void updateResize(@NonNull ResizeParams resizeParams) {
        mContainer.setLayoutParams(buildLayoutParams(mContainer.getContext(), resizeParams));

        notifyResizeSuccess();
    }

    /**
     * Throws when the context is not an Activity or its content view is not a ViewGroup. Once
     * found, the parent is reused until unresize.
     */
    private void findResizeParentIfNeeded(@NonNull View view) throws ResizeException {
        if (mResizeParent == null) {
            Context context = view.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                View contentView = activity.findViewById(android.R.id.content);
                if (contentView instanceof ViewGroup) {
                    mResizeParent = (ViewGroup) contentView;
                    return;
                }
            }

            throw new ResizeException("Failed to find root layout");
        }
    }

    private void saveOriginalStateIfNeeded(@NonNull View view) throws ResizeException {
        if (mOriginalParent == null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                mOriginalParent = (ViewGroup) parent;
                mOriginalLayoutParams = view.getLayoutParams();
            } else {
                throw new ResizeException("view parent not an instance of ViewGroup: " + parent);
            }
        }
    }

    /**
     * With no resize in progress, both steps leave the views unchanged and the fields null.
     */
    public void unresizeView(@NonNull final View view) {
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeContainerFromResizeParent();
                addViewToOriginalParent(view);
            }
        });
    }

    private void actuallyResizeView(@NonNull View view, @NonNull ResizeParams resizeParams) {
        // The view is detached first, since it can have only one parent when added to the
        // container.
        mOriginalParent.removeView(view);

        mContainer = createContainerWithCloseButton(view);
        FrameLayout.LayoutParams layoutParams = buildLayoutParams(view.getContext(), resizeParams);

        mResizeParent.addView(mContainer, layoutParams);
        notifyResizeSuccess();
    }

    private void notifyResizeSuccess() {
        if (mListener != null) {
            mListener.onResizeSuccess();
        }
    }

    /**
     * Sizes and position arrive in dp and are turned into px; the margin is the current position
     * plus the requested offset. Without allowOffscreen, the margins are clamped into the parent.
     * For example, with a parent 1080 px wide, an ad 600 px wide and x at 700 px, 700 + 600 = 1300
     * > 1080, so xMargin becomes 480. The right-edge clamp runs after the zero clamp, so an ad
     * wider than its parent gets a negative margin.
     */
    private FrameLayout.LayoutParams buildLayoutParams(Context context,
                                                       @NonNull ResizeParams resizeParams) {
        final ResizeProperties resizeProperties = resizeParams.getProperties();

        final int width = DisplayUtils.dpToPx(context, resizeProperties.getWidth());
        final int height = DisplayUtils.dpToPx(context, resizeProperties.getHeight());

        AdContainerPosition originalPosition = resizeParams.getCurrentPosition();
        final int x = DisplayUtils.dpToPx(context, originalPosition.getX() + resizeProperties.getOffsetX());
        final int y = DisplayUtils.dpToPx(context, originalPosition.getY() + resizeProperties.getOffsetY());

        // Read in px from the parent; the values are 0 if it has not been laid out yet.
        final int maxWidth = mResizeParent.getWidth();
        final int maxHeight = mResizeParent.getHeight();

        int xMargin = x;
        int yMargin = y;

        if (!resizeProperties.isAllowOffscreen()) {
            if (xMargin < 0) {
                xMargin = 0;
            }
            if (yMargin < 0) {
                yMargin = 0;
            }
            if (xMargin + width > maxWidth) {
                xMargin = maxWidth - width;
            }
            if (yMargin + height > maxHeight) {
                yMargin = maxHeight - height;
            }
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.setMargins(xMargin, yMargin, 0, 0);

        return layoutParams;
    }

    /**
     * All values here are in dp. With allowOffscreen, only the close region must stay visible;
     * otherwise the whole ad size must fit.
     */
    public static void ensureResizePossible(AdContainerPosition originalPosition, Size maxSize,
            ResizeProperties properties) throws ResizeException {
        ensureCloseEventRegionFitsInAd(properties);
        //noinspection SimplifiableIfStatement
        if (properties.isAllowOffscreen()) {
            ensureCloseEventRegionWillBeOnScreen(originalPosition, maxSize, properties);
        } else {
            ensureEntireAdFitsOnScreen(maxSize, properties);
        }
    }

    private static void ensureCloseEventRegionFitsInAd(ResizeProperties properties) throws ResizeException {
        int width = properties.getWidth();
        int height = properties.getHeight();
        // For example, a 320x40 request fails because 40 < 50: the close region must fit inside
        // the ad in both directions.
        if (width < CLOSE_BUTTON_SIZE_DP || height < CLOSE_BUTTON_SIZE_DP) {
            throw new ResizeException("Width and height must be at least " + CLOSE_BUTTON_SIZE_DP +
                    "; actual: " + width + 'x' + height);
        }
    }

    private static void ensureCloseEventRegionWillBeOnScreen(AdContainerPosition originalPosition, Size maxSize,
            ResizeProperties properties) throws ResizeException {
        // Treats the close region as a 50 dp square at the ad's top-right corner. Its top must not
        // be above 0 and its bottom must be within the height, and the ad's right edge must lie
        // between 50 and the max width. For example, x = -100 with width 120 gives right = 20 <
        // 50, which is rejected.
        int x = originalPosition.getX() + properties.getOffsetX();
        int y = originalPosition.getY() + properties.getOffsetY();
        if (y < 0) {
            throw new ResizeException("Close event region would be above top edge (y = " + y + ')');
        }
        int bottom = y + CLOSE_BUTTON_SIZE_DP;
        if (bottom > maxSize.getHeight()) {
            throw new ResizeException("Close event region would be below bottom edge (bottom y = " + bottom + ')');
        }
        int right = x + properties.getWidth();
        if (right > maxSize.getWidth()) {
            throw new ResizeException("Close event region would be right of right edge (right x = " + right + ')');
        }
        if (right < CLOSE_BUTTON_SIZE_DP) {
            throw new ResizeException("Close event region would be left of left edge (right x = " + right + ')');
        }
    }

    /**
     * Compares sizes only; the position is left to the margin clamping in buildLayoutParams.
     */
    private static void ensureEntireAdFitsOnScreen(Size maxSize, ResizeProperties properties) throws ResizeException {
        if (properties.getWidth() > maxSize.getWidth()) {
            String msg = String.format("Requested width (%d) exceeds max width (%d)", properties.getWidth(),
                    maxSize.getWidth());
            throw new ResizeException(msg);
        }
        if (properties.getHeight() > maxSize.getHeight()) {
            String msg = String.format("Requested height (%d) exceeds max height (%d)", properties.getHeight(),
                    maxSize.getHeight());
            throw new ResizeException(msg);
        }
    }

    /**
     * Clearing both fields ends the session, so the next resizeView builds a new container.
     */
    private void removeContainerFromResizeParent() {
        if (mResizeParent != null) {

            if (mResizeParent.indexOfChild(mContainer) != -1) {
                mResizeParent.removeView(mContainer);
            }

            mResizeParent = null;
        }
        mContainer = null;
    }

    /**
     * The view is detached from the container or any other parent before it is re-added. The child
     * index is not kept, so the view goes at the end.
     */
    private void addViewToOriginalParent(View view) {
        if (mOriginalParent != null) {
            if (mOriginalParent.indexOfChild(view) == -1) {
                if (view.getParent() != null) {
                    // We want to be sure that the view hasn't been added in the meantime somewhere else.
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                mOriginalParent.addView(view, mOriginalLayoutParams);
            }
            mOriginalParent = null;
        }
    }

    /**
     * The view fills the container. A close click is only passed to the listener and does not
     * unresize by itself.
     */
    private FrameLayout createContainerWithCloseButton(View view) {
        FrameLayout container = new FrameLayout(view.getContext());

        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        CloseButtonUtils.addCloseButton(container, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCloseButtonClick();
                }
            }
        });

        return container;
    }
}
