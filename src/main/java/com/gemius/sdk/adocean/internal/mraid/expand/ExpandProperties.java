package com.gemius.sdk.adocean.internal.mraid.expand;

import androidx.annotation.NonNull;

import com.gemius.sdk.internal.log.SDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of expanding advert on the screen. Information about new size and close button type.
 */
public class ExpandProperties {

  /** Initial value of the modal flag of new instances. */
  @SuppressWarnings("WeakerAccess")
  public static boolean INITIAL_IS_MODAL_VALUE = true;

  /** JSON key of the width. */
  private static final String WIDTH_KEY = "width";

  /** JSON key of the height. */
  private static final String HEIGHT_KEY = "height";

  /** JSON key of the custom close flag. */
  private static final String USE_CUSTOM_CLOSE_KEY = "useCustomClose";

  /** JSON key of the modal flag. */
  private static final String IS_MODAL_KEY = "isModal";

  private int mWidth;
  private int mHeight;
  private boolean mUseCustomClose;
  /**
   * Final and never read from JSON: addPropertiesFrom skips isModal, so the value written by
   * toJsonObject cannot be changed by input.
   */
  private final boolean mIsModal = INITIAL_IS_MODAL_VALUE;

  public ExpandProperties() {
  }

  /**
   * Constructs the object with given values.
   *
   * @param width the width of the expanded ad
   * @param height the height of the expanded ad
   * @param useCustomClose {@code true} if the ad should use custom view as a close button
   */
  public ExpandProperties(int width, int height, boolean useCustomClose) {
    mWidth = width;
    mHeight = height;
    mUseCustomClose = useCustomClose;
  }

  /**
   * Returns width of given object in pixels.
   *
   * @return the width of the ad.
   */
  public int getWidth() {
    return mWidth;
  }

  /**
   * Returns height of given object in pixels.
   *
   * @return the height of the ad.
   */
  public int getHeight() {
    return mHeight;
  }

  /**
   * Checks if given object should use custom close button.
   *
   * @return true, if custom close button should be used.
   */
  public boolean isUseCustomClose() {
    return mUseCustomClose;
  }

  /**
   * Checks if given object is modal.
   *
   * @return true, if given ad should cover current screen
   */
  public boolean isModal() {
    return mIsModal;
  }

  public JSONObject toJsonObject() {
    final JSONObject json = new JSONObject();

    try {
      json.put(WIDTH_KEY, mWidth);
      json.put(HEIGHT_KEY, mHeight);
      json.put(USE_CUSTOM_CLOSE_KEY, mUseCustomClose);
      json.put(IS_MODAL_KEY, mIsModal);
    } catch (JSONException e) {
      SDKLog.e("Error on building json object", e);
    }

    return json;
  }

  /**
   * Merges only the keys present and never touches the modal flag. A wrongly typed value throws
   * JSONException after earlier keys may already have been applied.
   */
  public void addPropertiesFrom(JSONObject jsonObject) throws JSONException {
    if (jsonObject.has(WIDTH_KEY)) {
      mWidth = jsonObject.getInt(WIDTH_KEY);
    }
    if (jsonObject.has(HEIGHT_KEY)) {
      mHeight = jsonObject.getInt(HEIGHT_KEY);
    }
    if (jsonObject.has(USE_CUSTOM_CLOSE_KEY)) {
      mUseCustomClose = jsonObject.getBoolean(USE_CUSTOM_CLOSE_KEY);
    }
  }

  /**
   * Compares all four fields, including the modal flag, which stays fixed from construction
   * onward.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ExpandProperties that = (ExpandProperties) o;

    if (mWidth != that.mWidth) return false;
    if (mHeight != that.mHeight) return false;
    if (mUseCustomClose != that.mUseCustomClose) return false;
    return mIsModal == that.mIsModal;
  }

  @Override
  public int hashCode() {
    int result = mWidth;
    result = 31 * result + mHeight;
    result = 31 * result + (mUseCustomClose ? 1 : 0);
    result = 31 * result + (mIsModal ? 1 : 0);
    return result;
  }

  @Override
  @NonNull
  public String toString() {
    return "ExpandProperties{" +
            "mWidth=" + mWidth +
            ", mHeight=" + mHeight +
            ", mUseCustomClose=" + mUseCustomClose +
            ", mIsModal=" + mIsModal +
            '}';
  }
}
