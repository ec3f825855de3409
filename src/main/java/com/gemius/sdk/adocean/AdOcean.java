/*
 * Routes a back press from an activity to a billboard ad. The public method gets the error
 * reporter, takes the activity's content view and hands it to a private depth-first search. The
 * search stops at the first BillboardAdView whose onBackPressed returns true. Any throwable is
 * reported as fatal and rethrown.
 */
package com.gemius.sdk.adocean;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.adocean.internal.billboard.BillboardAdView;
import com.gemius.sdk.internal.errorreport.ErrorReporter;

public final class AdOcean {
    private AdOcean() {
    }

    /**
     * Passes a back press to the first billboard ad found in the activity's content view.
     *
     * @return {@code true} if an ad handled the back press
     */
    public static boolean handleBackPressed(Activity activity) {
        // Created before the try block so the error reporter is available in the catch.
        AdOceanDependencies adOceanDependencies = AdOceanDependencies.init(activity);
        ErrorReporter errorReporter = adOceanDependencies.getCoreDependencies().getErrorReporter();

        try {
            View rootView = activity.findViewById(android.R.id.content);

            return handleBackPressed(rootView);
        } catch (Throwable th) {
            errorReporter.reportFatalError(th);
            throw th;
        }
    }

    /**
     * A billboard's own result is returned without searching its children, but a false result lets
     * the parent loop go on to the next sibling. Example: children [TextView, billboard returning
     * false, billboard returning true] give true from the third child.
     */
    private static boolean handleBackPressed(View view) {
        if (view instanceof BillboardAdView) {
            BillboardAdView billboardAdView = (BillboardAdView) view;
            return billboardAdView.onBackPressed();
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                boolean handled = handleBackPressed(childView);
                if (handled) {
                    return true;
                }
            }
        }

        return false;
    }
}
