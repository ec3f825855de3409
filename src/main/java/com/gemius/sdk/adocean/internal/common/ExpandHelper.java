/*
 * Moves a view out of its parent into a full-screen container with a close button, hides the
 * activity's system UI, and later puts both back. expandView and unexpandView each post their work
 * to the main-thread executor. Expand records the original parent, the layout params and each UI
 * setting it changes in fields, and unexpand reads those fields to restore them. The two calls
 * must therefore be paired on the same helper, with one view expanded at a time. Results go to the
 * ExpandListener given to expandView, and regaining window focus re-applies the immersive flags
 * while the container is showing.
 */
package com.gemius.sdk.adocean.internal.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.gemius.sdk.adocean.internal.common.util.CloseButtonUtils;
import com.gemius.sdk.adocean.internal.common.webview.AdOceanWebView;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandException;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandListener;
import com.gemius.sdk.internal.log.SDKLog;

import java.util.concurrent.Executor;

/**
 *  This class is responsible for expanding a view to full screen.
 *
 *  Assumptions:
 *  1. Views passed to public methods are not null.
 *  2. There is only one expanded view at a time.
 */
public class ExpandHelper implements AdOceanWebView.OnWindowFocusChangedListener {

    /**
     * All view and window work is posted through this executor rather than run on the caller's
     * thread.
     */
    @NonNull
    private final Executor mainThreadExecutor;

    /**
     * Listener of the latest expandView call; it also receives close-button clicks from the
     * container.
     */
    private ExpandListener mListener;

    /**
     * Content root that holds the container; it is set during expand and cleared by unexpand.
     */
    private ViewGroup mFullscreenParent;
    /**
     * Wrapper holding the expanded view and the close button. onWindowFocusChanged re-applies the
     * flags only while this is non-null.
     */
    private FrameLayout mContainer;

    /**
     * Lets unexpand re-add the view to the same parent with the same layout params. The child
     * index is not saved, so the view goes back at the end.
     */
    private ViewGroup mOriginalParent;
    private ViewGroup.LayoutParams mOriginalLayoutParams;

    /**
     * Pre-expand UI state saved by hideSystemUi and read back by restoreSystemUiState.
     */
    private boolean mWasShowingActionBar;
    private boolean mWindowHadFullscreenFlag;
    private View mTitleBar;
    private int mOriginalTitleBarVisibility;
    private int mOriginalSystemUiVisibility;

    /**
     * Only written and read on Android P and later, where display cutout modes exist.
     */
    private int mOriginalLayoutInDisplayCutoutMode;

    public ExpandHelper(@NonNull Executor mainThreadExecutor) {
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public void expandView(@NonNull final View view, @NonNull final ExpandListener listener) {
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stored before any step that can throw, so notifyExpandError can reach this
                // listener.
                mListener = listener;

                try {
                    // Must run before the view is detached, because it reads the current parent
                    // and layout params.
                    saveOriginalState(view);
                    Activity activity = findParentActivity(view);
                    // Set before actuallyExpandView, which adds the container to this parent.
                    mFullscreenParent = findFullscreenParent(activity);
                    actuallyExpandView(activity, view);
                } catch (ExpandException e) {
                    SDKLog.e("Expand error", e);
                    notifyExpandError(e);
                }
            }
        });
    }

    public void unexpandView(@NonNull final View view) {
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Order matters: the container leaves the content root, then the view is taken out
                // of the container and re-added to its original parent, then the system UI is
                // restored.
                removeContainerFromFullscreenParent();
                addViewToOriginalParent(view);

                Context context = view.getContext();
                // UI state is restored only when the view's context is an Activity, matching the
                // check expandView made through findParentActivity.
                if (context instanceof Activity) {
                    restoreSystemUiState((Activity) context);
                }
            }
        });
    }

    /**
     * This function will attempt to hide the navigation bar when focus is gained only and when the expanded view is
     * visible on screen (or in other words, as a child view of the fullscreen parent)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only a gain of focus is handled; losing focus leaves the flags untouched.
        if (!hasFocus) {
            return;
        }

        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mContainer != null) {
                    try {
                        Activity activity = findParentActivity(mContainer);
                        Window window = activity.getWindow();
                        if (window != null) {
                            View view = window.getDecorView();
                            // Passing false keeps mOriginalSystemUiVisibility from being
                            // overwritten with the full-screen flags set during expand, so
                            // unexpand still restores the pre-expand value.
                            setDecorViewFullscreen(view, false);
                        }
                    } catch (ExpandException e) {
                        SDKLog.e("Failed to hide navigation bar", e);
                    }
                }
            }
        });
    }

    private void notifyExpandError(ExpandException e) {
        if (mListener != null) {
            mListener.onExpandError(e);
        }
    }

    /**
     * Uses the activity's android.R.id.content view, so the container is added next to the
     * activity's own content.
     */
    private ViewGroup findFullscreenParent(Activity activity) throws ExpandException {
        View rootLayout = activity.findViewById(android.R.id.content);
        if (rootLayout instanceof ViewGroup) {
            return (ViewGroup) rootLayout;
        } else {
            throw new ExpandException("Root view not an instance of ViewGroup");
        }
    }

    /**
     * Throws when the view is detached or its parent is not a ViewGroup, because the view could
     * then be neither removed nor put back.
     */
    private void saveOriginalState(View view) throws ExpandException {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            mOriginalParent = (ViewGroup) parent;
            mOriginalLayoutParams = view.getLayoutParams();
        } else {
            throw new ExpandException("View parent not an instance of ViewGroup");
        }
    }

    /**
     * Requires the view's context to be the Activity itself. Any other Context is rejected,
     * including a wrapper around an Activity.
     */
    private Activity findParentActivity(View view) throws ExpandException {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            throw new ExpandException("View context not an instance of Activity");
        }
    }

    @UiThread
    private void actuallyExpandView(Activity parentActivity, View view) {
        hideSystemUi(parentActivity);

        // The view must leave its original parent before it can be added to the container, since a
        // view has at most one parent.
        mOriginalParent.removeView(view);
        mContainer = createContainerWithCloseButton(view);

        mFullscreenParent.addView(mContainer);
        notifyExpandSuccess();
    }

    private void notifyExpandSuccess() {
        if (mListener != null) {
            mListener.onExpandSuccess();
        }
    }

    /**
     * Works when nothing is expanded. Both fields end up null either way, which also stops
     * onWindowFocusChanged from re-applying flags.
     */
    private void removeContainerFromFullscreenParent() {
        if (mFullscreenParent != null) {
            if (mFullscreenParent.indexOfChild(mContainer) != -1) {
                mFullscreenParent.removeView(mContainer);
            }
            mFullscreenParent = null;
        }
        mContainer = null;
    }

    /**
     * The view is given MATCH_PARENT in both directions, so it fills the container.
     */
    private FrameLayout createContainerWithCloseButton(View view) {
        FrameLayout container = new FrameLayout(view.getContext());

        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Clicks are only forwarded to the listener; collapsing is left to whoever calls
        // unexpandView.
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

    /**
     * Does nothing if the view is already back in its original parent. Otherwise the view is
     * detached from its current parent, normally the container, and re-added with the saved
     * params. Clearing mOriginalParent makes a second call a no-op.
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
     * The action bar and title bar are handled even when the activity has no window; the
     * window-level steps are skipped if getWindow returns null.
     */
    private void hideSystemUi(Activity parentActivity) {
        hideActionBarIfNeeded(parentActivity);
        hideTitleBarIfNeeded(parentActivity);

        Window window = parentActivity.getWindow();
        if (window == null) {
            return;
        }

        // Window changes run in this order: cutout mode, then FLAG_FULLSCREEN, then the decor
        // view's system UI flags. restoreSystemUiState undoes the same three.
        enableDrawingInDisplayCutoutArea(window);
        setWindowFullscreenFlag(window);

        View view = window.getDecorView();
        setDecorViewFullscreen(view, true);
    }

    private void enableDrawingInDisplayCutoutArea(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        WindowManager.LayoutParams layoutParams = getWindowAttributesSafe(window);

        // Saved before it is overwritten, so restoreOriginalLayoutInDisplayCutoutMode can put back
        // the app's own mode.
        mOriginalLayoutInDisplayCutoutMode = layoutParams.layoutInDisplayCutoutMode;

        // Short-edges mode lets the expanded content extend into the cutout area along the short
        // screen edges.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(layoutParams);
    }

    @NonNull
    private WindowManager.LayoutParams getWindowAttributesSafe(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes == null) {
            attributes = new WindowManager.LayoutParams();
        }
        return attributes;
    }

    @SuppressWarnings("deprecation")
    private void hideActionBarIfNeeded(Activity parentActivity) {
        ActionBar actionBar = parentActivity.getActionBar();
        if (actionBar != null) {
            // Remembered so restoreActionBarState shows the bar again only if it was visible
            // before the expand.
            mWasShowingActionBar = actionBar.isShowing();
            actionBar.hide();
        }
    }

    private void hideTitleBarIfNeeded(Activity parentActivity) {
        // Cleared first, so restoreTitleBarState cannot act on a title bar saved by an earlier
        // expand when this activity has none.
        mTitleBar = null;

        View titleView = parentActivity.findViewById(android.R.id.title);
        if (titleView == null) {
            return;
        }

        ViewParent parent = titleView.getParent();
        if (parent instanceof View == false) {
            return;
        }

        // The parent of the android.R.id.title view is hidden, not the title text alone.
        mTitleBar = (View) parent;
        if (mTitleBar == null) {
            return;
        }
        mOriginalTitleBarVisibility = mTitleBar.getVisibility();
        mTitleBar.setVisibility(View.GONE);
    }

    private void setWindowFullscreenFlag(Window window) {
        WindowManager.LayoutParams attributes = getWindowAttributesSafe(window);
        // If the window already had FLAG_FULLSCREEN, the flag is neither set here nor cleared on
        // restore.
        mWindowHadFullscreenFlag = (attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        if (!mWindowHadFullscreenFlag) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The boolean decides whether the current visibility is saved first. Only hideSystemUi passes
     * true.
     */
    private void setDecorViewFullscreen(View view, boolean saveOriginalSystemUiVisibility) {
        if (saveOriginalSystemUiVisibility) {
            mOriginalSystemUiVisibility = view.getSystemUiVisibility();
        }

        int flags = getFullscreenFlags();
        if (flags != 0) {
            view.setSystemUiVisibility(flags);
        }
    }

    /**
     * Immersive-sticky full screen: status and navigation bars are hidden and the layout is
     * extended beneath them and kept stable; the bars show only temporarily after a swipe.
     */
    private int getFullscreenFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Mirrors hideSystemUi step by step using the values it saved. It is called from unexpandView
     * with the view's activity.
     */
    private void restoreSystemUiState(Activity parentActivity) {
        restoreActionBarState(parentActivity);
        restoreTitleBarState();

        Window window = parentActivity.getWindow();
        if (window == null) {
            return;
        }

        restoreOriginalLayoutInDisplayCutoutMode(window);
        restoreWindowFullscreenFlagState(window);
        restoreDecorViewState(window);
    }

    private void restoreOriginalLayoutInDisplayCutoutMode(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        WindowManager.LayoutParams layoutParams = getWindowAttributesSafe(window);

        layoutParams.layoutInDisplayCutoutMode = mOriginalLayoutInDisplayCutoutMode;
        window.setAttributes(layoutParams);
    }

    private void restoreDecorViewState(Window window) {
        // Writes back the whole saved visibility value, replacing the immersive flags in one call.
        window.getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
    }

    private void restoreWindowFullscreenFlagState(Window window) {
        // Cleared only if expand set it; a window that was already full screen stays full screen.
        if (!mWindowHadFullscreenFlag) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void restoreTitleBarState() {
        if (mTitleBar != null) {
            mTitleBar.setVisibility(mOriginalTitleBarVisibility);
            // Reset so a repeated unexpand does not touch the title bar again.
            mTitleBar = null;
        }
    }

    private void restoreActionBarState(Activity parentActivity) {
        if (mWasShowingActionBar) {
            ActionBar actionBar = parentActivity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }
}
