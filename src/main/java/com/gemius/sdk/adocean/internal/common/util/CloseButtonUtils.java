/*
 * Builds the close button for ads. It is an ImageView that shows the bundled skip icon and uses
 * the caller's click listener. addCloseButton sizes it to 50 dp in pixels and pins it to the
 * top-end corner of a FrameLayout.
 */
package com.gemius.sdk.adocean.internal.common.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class CloseButtonUtils {
    public static final int CLOSE_BUTTON_SIZE_IN_DP = 50;

    public static int calculateButtonSizeInPx(@NonNull Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates. Density 2.0 gives 100 px, and density 2.625 gives 131.25, which is
        // stored as 131.
        return (int) (density * CLOSE_BUTTON_SIZE_IN_DP);
    }

    @NonNull
    public static ImageView buildCloseButton(@NonNull Context context, @NonNull View.OnClickListener clickListener) {
        ImageView closeButton = new ImageView(context);
        closeButton.setAdjustViewBounds(false);
        closeButton.setImageDrawable(ResourceManager.getDefaultSkipButton(context));
        closeButton.setOnClickListener(clickListener);
        closeButton.setVisibility(View.VISIBLE);

        return closeButton;
    }

    @NonNull
    public static ImageView addCloseButton(@NonNull FrameLayout root, @NonNull View.OnClickListener clickListener) {
        Context context = root.getContext();

        ImageView closeButton = buildCloseButton(context, clickListener);

        int actualSize = calculateButtonSizeInPx(context);
        // TOP|END puts the square button in the top-right corner for left-to-right layouts and the
        // top-left corner for right-to-left ones.
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(actualSize, actualSize, Gravity.TOP | Gravity.END);
        root.addView(closeButton, closeButtonParams);

        return closeButton;
    }
}
