// Stand-in for the (unavailable) Google Mobile Ads class of the same name, for builds and tests here; no network.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
