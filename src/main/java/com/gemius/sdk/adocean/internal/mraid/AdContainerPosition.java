package com.gemius.sdk.adocean.internal.mraid;

import com.google.gson.annotations.SerializedName;

/**
 * Position and size of the ad container in dp, sent to mraid.js as {"x","y","width","height"}.
 */
public class AdContainerPosition {

  /**
   * The SerializedName keys, not the field names, form the JSON mraid.js reads, so fields can be
   * renamed freely.
   */
  @SerializedName("x")
  private final int mX;
  @SerializedName("y")
  private final int mY;
  @SerializedName("width")
  private final int mWidth;
  @SerializedName("height")
  private final int mHeight;

  public AdContainerPosition(int x, int y, int width, int height) {
    mX = x;
    mY = y;
    mWidth = width;
    mHeight = height;
  }

  public int getX() {
    return mX;
  }

  public int getY() {
    return mY;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }
}
