/*
 * Creates a new MraidController for each request, passing the placement type, host and context
 * straight to its constructor with no caching or shared instances.
 */
package com.gemius.sdk.adocean.internal.mraid;

import android.content.Context;

import androidx.annotation.NonNull;

public class DefaultMraidControllerFactory implements MraidControllerFactory {

    @Override
    public MraidController createMraidController(@NonNull MraidController.PlacementType placementType,
                                                 @NonNull MraidHost mraidHost,
                                                 @NonNull Context context) {
        return new MraidController(placementType, mraidHost, context);
    }
}
