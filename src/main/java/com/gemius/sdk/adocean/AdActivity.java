package com.gemius.sdk.adocean;

import com.gemius.sdk.adocean.internal.interstitial.InterstitialAdActivity;

/**
 * Interstitial internal activity
 * <p/>
 * To enable interstitial support, it must be declared in the application's AndroidManifest.xml.
 */
public class AdActivity extends InterstitialAdActivity {
}
