/*
 * Holds an immutable width and height pair of Dimension values, built either from a view's runtime
 * layout params or from its layout_width and layout_height XML attributes. Pairs are compared by
 * value, so two pairs with equal widths and equal heights are equal and hash alike.
 */
package com.gemius.sdk.adocean.internal.common;

import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * A pair of width and height dimensions.
 */
public class Dimensions {

    @NonNull
    public static Dimensions fromLayoutParams(@NonNull ViewGroup.LayoutParams layoutParams) {
        // Each side is converted on its own from the raw int in the layout params, which may be a
        // pixel size or the MATCH_PARENT or WRAP_CONTENT constant.
        Dimension width = Dimension.fromViewGroupLayoutParam(layoutParams.width);
        Dimension height = Dimension.fromViewGroupLayoutParam(layoutParams.height);
        return new Dimensions(width, height);
    }

    /**
     * Namespace of the standard Android attributes, so only android:layout_width and
     * android:layout_height are read.
     */
    private static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    @NonNull
    public static Dimensions fromAttributes(@NonNull AttributeSet attrs) {
        String widthString = attrs.getAttributeValue(ANDROID_SCHEMA, "layout_width");
        String heightString = attrs.getAttributeValue(ANDROID_SCHEMA, "layout_height");
        // getAttributeValue returns null when the attribute is absent; wrap-content is passed to
        // the parser as the fallback value.
        Dimension width = Dimension.parseLayoutValue(widthString, Dimension.wrapContent());
        Dimension height = Dimension.parseLayoutValue(heightString, Dimension.wrapContent());
        return new Dimensions(width, height);
    }

    @NonNull
    private final Dimension width;

    @NonNull
    private final Dimension height;

    public Dimensions(@NonNull Dimension width, @NonNull Dimension height) {
        this.width = width;
        this.height = height;
    }

    @NonNull
    public Dimension getWidth() {
        return width;
    }

    @NonNull
    public Dimension getHeight() {
        return height;
    }

    @NonNull
    @Override
    public String toString() {
        return "Dimensions{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Dimensions that = (Dimensions) o;

        if (!width.equals(that.width)) return false;
        return height.equals(that.height);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31 multiplier over the same two fields that equals compares, which keeps
        // hashCode consistent with equals.
        int result = width.hashCode();
        result = 31 * result + height.hashCode();
        return result;
    }
}
