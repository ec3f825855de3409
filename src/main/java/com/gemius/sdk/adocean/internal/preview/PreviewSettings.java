package com.gemius.sdk.adocean.internal.preview;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.Dimension;
import com.gemius.sdk.adocean.internal.common.Dimensions;

/**
 * Backdoor for loading & displaying preview ads.
 */
public final class PreviewSettings {

  /**
   * Static state shared by the whole process; it stays null until a URL is set.
   */
  private static String mPreviewRequestUrl;

  private static Dimensions previewDimensions;

  /**
   * Zero until it is set.
   */
  private static int mPreviewOrientation;

  private PreviewSettings() { } // Utility class



  /**
   * Sets the dimensions for the Bid Preview.
   * @param width ad width in pixels.
   * @param height ad height in pixels.
   */
  public static void setPreviewDimensions(int width, int height) {
    setPreviewDimensions(Dimension.ofPx(width), Dimension.ofPx(height));
  }

  /**
   * Sets the dimensions for the Bid Preview.
   * @param width ad width in defined units.
   * @param height ad height in defined units.
   */
  public static void setPreviewDimensions(Dimension width, Dimension height) {
    setPreviewDimensions(new Dimensions(width, height));
  }

  /**
   * Sets the dimensions for the Bid Preview.
   * @param dimensions ad dimensions in defined units.
   */
  public static void setPreviewDimensions(Dimensions dimensions) {
    PreviewSettings.previewDimensions = dimensions;
  }

  /**
   * Gets the Preview Dimensions.
   * @return dimensions for preview or null.
   */
  public static Dimensions getPreviewDimensions() {
    return PreviewSettings.previewDimensions;
  }

  /**
   * Gets the Preview Orientation.
   * @return the preview orientation value.
   */
  public static int getPreviewOrientation() {
    return mPreviewOrientation;
  }

  /**
   * Sets the Preview Orientation.
   * @param orientation the preview orientation value.
   */
  public static void setPreviewOrientation(int orientation) {
    PreviewSettings.mPreviewOrientation = orientation;
  }


  /**
   * Gets the Preview (Bid) URL.
   * @return string url or null. The url couldn't be valid.
   */
  public static String getPreviewRequestUrl() {
    return mPreviewRequestUrl;
  }

  /**
   * Helper method for working with time param.
   * @param timeStamp timestamp to pass to request url
   * @return Request url with timestamp.
   */
  @Nullable
  private static String getPreviewRequestUrl(long timeStamp) {
    final String previewRequestUrl = getPreviewRequestUrl();

    if (previewRequestUrl == null) {
      return null;
    }

    String url = previewRequestUrl;
    // Only one placeholder spelling is replaced. If the URL holds both "[TIMESTAMP]" and
    // "[timestamp]", the lower-case one is left as is. For example, "x?t=[TIMESTAMP]" with 1700
    // becomes "x?t=1700".
    if (url.contains("[TIMESTAMP]")) {
      url = url.replace("[TIMESTAMP]", String.valueOf(timeStamp));
    } else if (url.contains("[timestamp]")) {
      url = url.replace("[timestamp]", String.valueOf(timeStamp));
    }

    return url;
  }

  /**
   * Convert helper method.
   * @param timestamp timestamp to pass to request url
   * @return Uri object from preview request url or null.
   */
  @Nullable
  public static Uri getPreviewRequestUri(long timestamp) {
    final String previewRequestUrl = getPreviewRequestUrl(timestamp);
    if (previewRequestUrl == null) {
      return null;
    }

    // Any parse failure is reported as null, the same result as having no URL set.
    try {
      return Uri.parse(previewRequestUrl);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Sets the Preview (Bid) URL. A URL without HTTP or HTTPS scheme gets "http://" prepended.
   * @param previewRequestUrl the preview request url.
   */
  public static void setPreviewRequestUrl(String previewRequestUrl) throws IllegalArgumentException {
    final String url = (previewRequestUrl.startsWith("http://") || previewRequestUrl.startsWith("https://"))
            ? previewRequestUrl :
            "http://" + previewRequestUrl;
    PreviewSettings.mPreviewRequestUrl = url;
  }

}
