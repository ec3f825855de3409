package com.gemius.sdk.adocean.internal.billboard.admob;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdView;

/**
 * Creates the AdMob banner view, so tests can replace it.
 */
public interface AdMobViewFactory {
    /**
     * Must not return null; the renderer keeps the returned view for its whole life.
     */
    @NonNull
    AdView createAdView(@NonNull Context context);
}
