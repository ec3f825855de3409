/*
 * Bundles the ad's current position with the requested resize properties, so ResizeHelper can read
 * both when building layout params.
 */
package com.gemius.sdk.adocean.internal.common;

import com.gemius.sdk.adocean.internal.mraid.AdContainerPosition;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;

/**
 * Parameters used during resize which are commonly needed throughout resize procedure.
 */
public class ResizeParams {
    /**
     * Position that the resize offsets are added to; ResizeHelper treats it as dp.
     */
    private final AdContainerPosition mCurrentPosition;
    private final ResizeProperties mProperties;

    public ResizeParams(AdContainerPosition currentPosition, ResizeProperties properties) {
        this.mCurrentPosition = currentPosition;
        this.mProperties = properties;
    }

    public AdContainerPosition getCurrentPosition() {
        return mCurrentPosition;
    }

    public ResizeProperties getProperties() {
        return mProperties;
    }
}
