/*
 * Single hook that runs a JavaScript string in the ad page.
 */
package com.gemius.sdk.adocean.internal.mraid;

public interface JavaScriptExecutor {

    void executeJavaScript(String js);
}
