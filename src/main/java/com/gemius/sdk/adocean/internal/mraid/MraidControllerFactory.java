/*
 * Creates MraidController instances from a placement type, host and context.
 */
package com.gemius.sdk.adocean.internal.mraid;

import android.content.Context;

public interface MraidControllerFactory {
    MraidController createMraidController(MraidController.PlacementType placementType,
                                          MraidHost mraidHost,
                                          Context context);
}
