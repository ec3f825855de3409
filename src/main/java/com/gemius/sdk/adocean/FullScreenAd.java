/*
 * Wraps an interstitial ad with an AdRequest builder that holds the placement id and targeting
 * values. The setters only fill the builder. load and open each build a request from the builder's
 * current state, so targeting must be set before those calls.
 */
package com.gemius.sdk.adocean;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;
import com.gemius.sdk.adocean.internal.interstitial.InterstitialAd;
import com.gemius.sdk.internal.log.UserLog;

import java.util.List;
import java.util.Map;

public class FullScreenAd extends InterstitialAd {
    private static final String LOG_TAG = "FullscreenAd";

    @NonNull
    private final AdRequest.Builder adRequestBuilder;

    /**
     * @throws IllegalArgumentException when {@code placementId} is {@code null} or empty string
     */
    public FullScreenAd(Activity activity, String placementId) throws IllegalArgumentException {
        // Java requires the superclass constructor first, so it receives the id before the check
        // below.
        super(activity, placementId);

        // A null or empty id is logged and throws, so no builder is created.
        assertValidPlacementId(placementId);

        adRequestBuilder = new AdRequest.Builder(activity);
        // The placement is set only here, and this class offers no way to change it.
        adRequestBuilder.setPlacementId(placementId);
    }

    public void setClusterVariables(Map<String, List<Integer>> clusterVariables) {
        adRequestBuilder.setClusterVariables(clusterVariables);
    }

    public void setCustomRequestParam(String name, String value) {
        adRequestBuilder.setCustomRequestParam(name, value);
    }

    public void setNumericalVariables(Map<String, Long> numericalVariables) {
        adRequestBuilder.setNumericalVariables(numericalVariables);
    }

    public void setKeywords(List<String> keywords) {
        adRequestBuilder.setKeywords(keywords);
    }

    /**
     * A later setter call affects only the next load or open, not a request already built.
     */
    public void load() {
        AdRequest request = adRequestBuilder.build();
        load(request);
    }

    public void open() {
        AdRequest request = adRequestBuilder.build();
        super.open(request);
    }

    /**
     * Only length zero counts as empty, so an id made only of spaces passes.
     */
    private static void assertValidPlacementId(String placementId) throws IllegalArgumentException {
        if (placementId == null || placementId.isEmpty()) {
            String msg = "Placement id cannot be null or empty";
            UserLog.e(LOG_TAG, msg);
            throw new IllegalArgumentException(msg);
        }
    }
}
