/*
 * Process-wide holder of SDK configuration that exposes cookie helper settings through a lazily
 * created shared instance.
 */
package com.gemius.sdk.internal.config;

public class Config {

    private final CookieHelperConfig cookieHelperConfig;

    public static Config get() {
        return Config.SingletonHolder.INSTANCE;
    }

    public Config() {
        this.cookieHelperConfig = new CookieHelperConfig();
    }

    public CookieHelperConfig getCookieHelperConfig() {
        return cookieHelperConfig;
    }

    /**
     * INSTANCE is built only on the first get() call.
     */
    private static final class SingletonHolder {
        private static final Config INSTANCE = new Config();
    }
}
