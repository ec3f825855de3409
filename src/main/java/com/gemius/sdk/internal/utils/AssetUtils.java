package com.gemius.sdk.internal.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {


    public static InputStream openAsset(final Context context, final String assetName) throws IOException {
        try {
            return context.getAssets().open(assetName);
        } catch (IOException error) {
            // Falls back to a classpath resource under /assets/. The original IOException is
            // rethrown if that is also missing.
            final InputStream inputStream = openAsset(assetName);
            if (inputStream != null) {
                return inputStream;
            }
            throw error;
        }
    }

    /*
    Opens an asset packaged as a classpath resource, or returns null if there is none
     */
    public static InputStream openAsset(final String assetName) {
        return AssetUtils.class.getResourceAsStream("/assets/" + assetName);
    }

}
