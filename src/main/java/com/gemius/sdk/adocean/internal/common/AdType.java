/*
 * Ad kinds; BILLBOARD and INTERSTITIAL change how the view sizes and scrolls.
 */
package com.gemius.sdk.adocean.internal.common;

public enum AdType {
    UNKNOWN, EMPTY, BILLBOARD, INTERSTITIAL, GOOGLE_ADMOB
}
