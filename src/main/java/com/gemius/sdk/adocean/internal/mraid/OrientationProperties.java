package com.gemius.sdk.adocean.internal.mraid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.log.SDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of orientation that can be set while expanding. Also used for
 * orientation change events.
 */
public class OrientationProperties {

  /** JSON key of the allow orientation change flag. */
  private static final String ALLOW_ORIENTATION_CHANGE_KEY = "allowOrientationChange";

  /** JSON key of the forced orientation. */
  private static final String FORCE_ORIENTATION_KEY = "forceOrientation";

  /** Cached enum values used for lookups by name. */
  private static final Orientation[] ORIENTATIONS = Orientation.values();

  /** Possible orientation enum values. */
  public enum Orientation {
    PORTRAIT("portrait"), LANDSCAPE("landscape"), NONE("none");

    /**
     * Returns null for any unknown name; callers keep their previous orientation in that case.
     */
    @Nullable
    public static Orientation fromName(String name) {
      // Matching is exact and case-sensitive against the lower-case names, so "Portrait" or null
      // yields null rather than a value.
      for (Orientation orientation : ORIENTATIONS) {
        if (orientation.getName().equals(name)) {
          return orientation;
        }
      }
      return null;
    }

    private final String mName;

    Orientation(String name) {
      mName = name;
    }

    public String getName() {
      return mName;
    }
  }

  private boolean mAllowOrientationChange;
  private Orientation mForceOrientation;

  /**
   * Constructs the object with given values.
   *
   * @param allowOrientationChange {@code true} if the ad can turn for
   *                               different angle than it is at the
   *                               moment, {@code false} otherwise
   * @param forceOrientation the {@link Orientation} enum value that defines what orientation
   *                         the ad can have
   */
  public OrientationProperties(boolean allowOrientationChange,
                               @NonNull Orientation forceOrientation) {
    mAllowOrientationChange = allowOrientationChange;
    mForceOrientation = forceOrientation;
  }

  /**
   * Copy constructor.
   *
   * @param other properties to create a copy of.
   */
  public OrientationProperties(OrientationProperties other) {
    mAllowOrientationChange = other.mAllowOrientationChange;
    mForceOrientation = other.mForceOrientation;
  }

  @Override
  @NonNull
  public String toString() {
    return "OrientationProperties" +
            "{" +
            "mAllowOrientationChange=" +
            mAllowOrientationChange +
            ", mForceOrientation=" +
            mForceOrientation +
            '}';
  }

  /**
   * Serializes the orientation by its lower-case name, not the enum constant, so the output can be
   * read back by fromName.
   */
  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(ALLOW_ORIENTATION_CHANGE_KEY, mAllowOrientationChange);
      jsonObject.put(FORCE_ORIENTATION_KEY, mForceOrientation.getName());
     } catch (JSONException e) {
       SDKLog.e("Error on building json object", e);
    }
    return jsonObject;
  }

  /**
   * Merges only the keys present, leaving other fields as they were. An unrecognised
   * forceOrientation string is ignored, while a value of the wrong type makes getBoolean or
   * getString throw JSONException.
   */
  public void addPropertiesFrom(JSONObject jsonObject) throws JSONException {
    if (jsonObject.has(ALLOW_ORIENTATION_CHANGE_KEY)) {
      mAllowOrientationChange = jsonObject.getBoolean(ALLOW_ORIENTATION_CHANGE_KEY);
    }

    if (jsonObject.has(FORCE_ORIENTATION_KEY)) {
      Orientation orientation =
              Orientation.fromName(jsonObject.getString(FORCE_ORIENTATION_KEY));
      if (orientation != null) {
        mForceOrientation = orientation;
      }
    }
  }

  /**
   * Get force orientation.
   *
   * @return the forced orientation.
   */
  @NonNull
  public Orientation getForceOrientation() {
    return mForceOrientation;
  }

  /**
   * Returns allow orientation change property of this object.
   *
   * @return true, if given object can change the orientation.
   */
  public boolean getAllowOrientationChange() {
    return mAllowOrientationChange;
  }
}
