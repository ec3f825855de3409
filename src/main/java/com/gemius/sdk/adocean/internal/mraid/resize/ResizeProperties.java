package com.gemius.sdk.adocean.internal.mraid.resize;

import androidx.annotation.NonNull;

import com.gemius.sdk.internal.log.SDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set of properties provided from the mraid JS.
 */
public class ResizeProperties {

  private static final String WIDTH_KEY = "width";
  private static final String HEIGHT_KEY = "height";
  private static final String OFFSET_X_KEY = "offsetX";
  private static final String OFFSET_Y_KEY = "offsetY";
  private static final String ALLOW_OFFSCREEN_KEY = "allowOffscreen";

  private static final String CUSTOM_CLOSE_POSITION_KEY = "customClosePosition";

  private int mWidth;
  private int mHeight;
  private int mOffsetX;
  private int mOffsetY;
  private boolean mAllowOffscreen;

  /**
   * Creates a ResizeProperties from a JSONObject.
   * @param jsonObject the object to compose the properties from
   * @return ResizeProperties instanced from the JSONObject
   * @throws JSONException in case the JSONObject is malformed
   */
  public static ResizeProperties from(JSONObject jsonObject) throws JSONException {
    // Goes through addPropertiesFrom, so this factory throws IllegalArgumentException when a
    // required key is missing.
    final ResizeProperties resizeProperties = new ResizeProperties();
    resizeProperties.addPropertiesFrom(jsonObject);
    return resizeProperties;
  }

  private ResizeProperties() {
  }

  /**
   * Constructs object like JSON object.
   *
   * @param width        - the expected view width
   * @param height       - the expected view height
   * @param offsetX      - the distance from left upper corner by X axis
   * @param offsetY      - the distance from left upper corner by Y axis
   * @param allowOffscreen - defines if the view could go out of screen bounds
   */
  public ResizeProperties(int width, int height, int offsetX, int offsetY, boolean allowOffscreen) {
    mWidth = width;
    mHeight = height;
    mOffsetX = offsetX;
    mOffsetY = offsetY;
    mAllowOffscreen = allowOffscreen;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  public int getOffsetX() {
    return mOffsetX;
  }

  public int getOffsetY() {
    return mOffsetY;
  }

  public boolean isAllowOffscreen() {
    return mAllowOffscreen;
  }

  public JSONObject toJsonObject() {
    final JSONObject json = new JSONObject();

    try {
      json.put(WIDTH_KEY, mWidth);
      json.put(HEIGHT_KEY, mHeight);
      json.put(OFFSET_X_KEY, mOffsetX);
      json.put(OFFSET_Y_KEY, mOffsetY);
      json.put(ALLOW_OFFSCREEN_KEY, mAllowOffscreen);
      // Always written as false, whatever the object holds; the close position is not stored.
      json.put(CUSTOM_CLOSE_POSITION_KEY, false);
    } catch (JSONException e) {
      SDKLog.e("Error on building json object", e);
    }

    return json;
  }

  /**
   * Parses JSONObject for options present in JS mraid resize parameters or modify existing `resizeProperties` for new options.
   *
   * @param jsonObject object that will be used to fill in properties instance.
   * @throws JSONException on bad object format.
   */
  public void addPropertiesFrom(JSONObject jsonObject) throws JSONException {
    // All four of width, height, offsetX and offsetY are required. If any is missing this throws
    // IllegalArgumentException, not JSONException, and leaves the object unchanged.
    if (!(jsonObject.has(WIDTH_KEY) &&
            jsonObject.has(HEIGHT_KEY) &&
            jsonObject.has(OFFSET_X_KEY) &&
            jsonObject.has(OFFSET_Y_KEY))) {
      throw new IllegalArgumentException("Missing one or more of required properties: " +
              String.format("%s, %s, %s, %s", WIDTH_KEY, HEIGHT_KEY, OFFSET_X_KEY, OFFSET_Y_KEY));
    }

    // Assignments run in order, so a bad type in a later key leaves earlier fields already
    // overwritten when JSONException is thrown.
    mWidth = jsonObject.getInt(WIDTH_KEY);
    mHeight = jsonObject.getInt(HEIGHT_KEY);
    mOffsetX = jsonObject.getInt(OFFSET_X_KEY);
    mOffsetY = jsonObject.getInt(OFFSET_Y_KEY);

    // Optional; when absent, the previous value is kept, which is false for a fresh instance built
    // by from.
    if (jsonObject.has(ALLOW_OFFSCREEN_KEY)) {
      mAllowOffscreen = jsonObject.getBoolean(ALLOW_OFFSCREEN_KEY);
    }
  }

  @NonNull
  @Override
  public String toString() {
    return "ResizeProperties{" +
            "mWidth=" + mWidth +
            ", mHeight=" + mHeight +
            ", mOffsetX=" + mOffsetX +
            ", mOffsetY=" + mOffsetY +
            ", mAllowOffscreen=" + mAllowOffscreen +
            '}';
  }
}
