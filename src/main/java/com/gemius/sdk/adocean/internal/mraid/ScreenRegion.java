package com.gemius.sdk.adocean.internal.mraid;

import com.google.gson.annotations.SerializedName;

/**
 * Size of the screen region.
 */
public class ScreenRegion {

  /**
   * Gson maps the JSON keys "width" and "height" onto these prefixed fields; renaming the keys
   * breaks deserialization.
   */
  @SerializedName("width")
  private int mWidth;
  @SerializedName("height")
  private int mHeight;

  /**
   * Constructs the region.
   *
   * @param width width of the region in pixels
   * @param height height of the region in pixels
   */
  public ScreenRegion(int width, int height) {
    mWidth = width;
    mHeight = height;
  }

  /**
   * Needed due to Gson requirements.
   */
  public ScreenRegion() {
    // Empty
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }
}
