package com.gemius.sdk.adocean;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.gemius.sdk.adocean.internal.billboard.BillboardAdView;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;

import java.util.List;
import java.util.Map;

/**
 * Billboard ad
 */
public class BillboardAd extends BillboardAdView {

    /**
     * One builder per view collects the targeting settings and creates a new request on every
     * load().
     */
    @NonNull
    private final AdRequest.Builder adRequestBuilder;

    /**
     * Constructor used when you declare ad in layout XML file.
     *
     * @see BillboardAdView
     */
    public BillboardAd(Context context, AttributeSet attrs, int defStyleAttr) {
        // Constructors that set no placement leave the builder without one; setPlacementId must be
        // called before load().
        super(context, attrs, defStyleAttr);

        adRequestBuilder = new AdRequest.Builder(getContext());
    }

    /**
     * Constructor used when you declare ad in layout XML file.
     *
     * @see BillboardAdView
     */
    public BillboardAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        adRequestBuilder = new AdRequest.Builder(getContext());
    }

    /**
     * Constructor used when you declare ad in the code.
     *
     * @see BillboardAdView
     */
    public BillboardAd(Context context) {
        super(context);

        adRequestBuilder = new AdRequest.Builder(getContext());
    }

    /**
     * Constructor used when you declare ad in the code.
     *
     * @param context     Android {@code Context} object
     * @param placementId placement id
     * @throws IllegalArgumentException when {@code placementId} is {@code null} or empty string
     * @see BillboardAdView
     */
    public BillboardAd(Context context, String placementId) throws IllegalArgumentException {
        super(context);

        adRequestBuilder = new AdRequest.Builder(getContext());
        // Validated here like in the setter, so an empty id makes the constructor throw after
        // super() has already run.
        setPlacementId(placementId);
    }

    /**
     * Sets cluster variables. These are used for targeting.
     *
     * @param clusterVariables map of variable names to arrays of numeric ids
     */
    public void setClusterVariables(Map<String, List<Integer>> clusterVariables) {
        try {
            adRequestBuilder.setClusterVariables(clusterVariables);
        } catch (Throwable th) {
            // errorReporter is inherited from BillboardAdView; each public method reports a
            // failure to it and then rethrows it unchanged.
            errorReporter.reportFatalError(th);
            throw th;
        }
    }

    /**
     * Sets custom request parameter.
     *
     * @param name  name of request parameter
     * @param value value of request parameter
     */
    public void setCustomRequestParam(String name, String value) {
        try {
            adRequestBuilder.setCustomRequestParam(name, value);
        } catch (Throwable th) {
            errorReporter.reportFatalError(th);
            throw th;
        }
    }

    /**
     * Sets keywords. These are used for targeting.
     *
     * @param keywords list of strings
     */
    public void setKeywords(List<String> keywords) {
        try {
            adRequestBuilder.setKeywords(keywords);
        } catch (Throwable th) {
            errorReporter.reportFatalError(th);
            throw th;
        }
    }

    /**
     * Sets numerical variables. These are used for targeting.
     *
     * @param numericalVariables map of names to values
     */
    public void setNumericalVariables(Map<String, Long> numericalVariables) {
        try {
            adRequestBuilder.setNumericalVariables(numericalVariables);
        } catch (Throwable th) {
            errorReporter.reportFatalError(th);
            throw th;
        }
    }

    /**
     * Sets placement id for ad. Should be called before {@code #load()}.
     *
     * @param placementId placement id
     * @throws IllegalArgumentException when {@code placementId} is {@code null} or empty string
     */
    public void setPlacementId(String placementId) throws IllegalArgumentException {
        try {
            // Rejects both null and "", and the check runs before the builder is touched, so a bad
            // id leaves the previous placement in place.
            if (TextUtils.isEmpty(placementId)) {
                throw new IllegalArgumentException("Placement id cannot be null nor empty");
            }
            adRequestBuilder.setPlacementId(placementId);
        } catch (Throwable th) {
            errorReporter.reportFatalError(th);
            throw th;
        }
    }

    /**
     * Starts downloading an ad.
     */
    public void load() {
        try {
            // The request is built from the builder's current state, so setters called after a
            // load only affect later loads.
            AdRequest request = adRequestBuilder.build();
            load(request);
        } catch (Throwable th) {
            errorReporter.reportFatalError(th);
            throw th;
        }
    }
}
