/*
 * Holds an immutable layout size: match_parent, wrap_content, or a number in dp or px. Instances
 * are built from strings such as "320dp", from ViewGroup.LayoutParams ints, or from factories.
 * toLayoutParamDimension turns one back into a LayoutParams width or height, converting dp to px
 * through DisplayUtils. Equality is by value, so callers can tell whether a size has really
 * changed.
 */
package com.gemius.sdk.adocean.internal.common;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.gemius.sdk.internal.utils.DisplayUtils;

public class Dimension {

    private final float mValue;
    private final Type mType;
    private final Unit mUnit;
    /**
     * Shared instances, so matchParent() and wrapContent() always return the same objects. Their
     * value is -1 and their unit is null; toLayoutParamDimension checks the type first and returns
     * the platform constants instead.
     */
    private static Dimension MATCH_PARENT_DIMENSION = new Dimension(Type.MATCH_PARENT, -1, null);
    private static Dimension WRAP_CONTENT_DIMENSION = new Dimension(Type.WRAP_CONTENT, -1, null);

    private Dimension(Type type, float value, Unit unit) {
        mType = type;
        mValue = value;
        mUnit = unit;
    }

    public static Dimension matchParent() {
        return MATCH_PARENT_DIMENSION;
    }

    public static Dimension wrapContent() {
        return WRAP_CONTENT_DIMENSION;
    }

    /**
     * Only the exact lower-case strings "match_parent" and "wrap_content" are matched; anything
     * else is parsed as a number with a unit. A null string throws NullPointerException from the
     * switch.
     */
    public static Dimension parseLayoutValue(String layoutParamVal, Dimension fallbackDimension) {
        switch (layoutParamVal) {
            case "match_parent":
                return matchParent();
            case "wrap_content":
                return wrapContent();
            default:
                return parseValueDimension(layoutParamVal, fallbackDimension);
        }
    }

    /**
     * Any int other than the two LayoutParams constants is taken as pixels, e.g. 200 becomes 200
     * px.
     */
    public static Dimension fromViewGroupLayoutParam(int value) {
        if (value == ViewGroup.LayoutParams.MATCH_PARENT) {
            return matchParent();
        } else if (value == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return wrapContent();
        } else {
            return of(value, Unit.PX);
        }
    }

    public static Dimension of(float value, Unit unit) {
        return new Dimension(Dimension.Type.VALUE, value, unit);
    }

    public static Dimension ofPx(float value) {
        return of(value, Unit.PX);
    }

    public static Dimension ofDp(float value) {
        return of(value, Unit.DP);
    }

    private static Dimension parseValueDimension(String value, Dimension fallbackDimension) {
        try {
            // Example: "12.5dp" gives 12.5 DP and "4dip" gives 4 DP. "100" has no known suffix and
            // "abcpx" fails to parse, so both return the fallback.
            if (value.endsWith("dp")) {
                return parseValueDimension(value, "dp", Unit.DP);
            } else if (value.endsWith("dip")) {
                return parseValueDimension(value, "dip", Unit.DP);
            } else if (value.endsWith("px")) {
                return parseValueDimension(value, "px", Unit.PX);
            } else {
                return fallbackDimension;
            }
        } catch (NumberFormatException e) {
            return fallbackDimension;
        }
    }

    public int toLayoutParamDimension(Context context) {
        switch (mType) {
            case MATCH_PARENT:
                return ViewGroup.LayoutParams.MATCH_PARENT;
            case WRAP_CONTENT:
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            default:
                return getValueAsPxInt(context);
        }
    }

    private static Dimension parseValueDimension(String value, String unitOfValue, Unit unit) throws NumberFormatException {
        // Strips the suffix, e.g. "320px" becomes "320" before parsing.
        value = value.substring(0, value.length() - unitOfValue.length());
        return of(Float.parseFloat(value), unit);
    }

    public Type getType() {
        return mType;
    }

    /**
     * Dp values are converted through DisplayUtils. Px values are rounded with Math.round, e.g.
     * 12.5 becomes 13. The two shared types return their raw -1.
     */
    public int getValueAsPxInt(Context context) {
        if (mType == Type.MATCH_PARENT || mType == Type.WRAP_CONTENT) {
            return (int) mValue;
        } else {
            if (Unit.DP.equals(mUnit)) {
                return DisplayUtils.dpToPx(context, mValue);
            }
            return Math.round(mValue);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "Dimension{" +
                "mType=" + mType +
                ", mValue=" + mValue +
                ", mUnit=" + mUnit +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Dimension dimension = (Dimension) o;

        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        if (Float.compare(dimension.mValue, mValue) != 0) return false;
        if (mType != dimension.mType) return false;
        return mUnit == dimension.mUnit;
    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        // Uses the same three fields as equals; both zeros hash to 0, so equal objects still share
        // a hash.
        result = 31 * result + (mValue != +0.0f ? Float.floatToIntBits(mValue) : 0);
        result = 31 * result + (mUnit != null ? mUnit.hashCode() : 0);
        return result;
    }

    public enum Unit {
        DP, PX
    }

    public enum Type {
        MATCH_PARENT, WRAP_CONTENT, VALUE
    }
}
