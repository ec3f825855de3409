/*
 * Default AdMobViewFactory: each call builds a new, unconfigured AdMob AdView on the given
 * context; the renderer then sets its unit id and size.
 */
package com.gemius.sdk.adocean.internal.billboard.admob;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdView;

public class AdMobViewFactoryImpl implements AdMobViewFactory {
    @NonNull
    @Override
    public AdView createAdView(@NonNull Context context) {
        return new AdView(context);
    }
}
