package com.gemius.sdk.internal.utils;

/**
 * Immutable width and height pair; the unit (px or dp) is up to the caller.
 */
public final class Size {

    private final int width;
    private final int height;

    /**
     * Values are not checked, so zero or negative sizes are kept as given.
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
