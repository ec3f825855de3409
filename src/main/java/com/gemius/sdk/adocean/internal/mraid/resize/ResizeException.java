/*
 * Checked exception holding only a message, delivered through ResizeListener.onResizeError.
 */
package com.gemius.sdk.adocean.internal.mraid.resize;

public class ResizeException extends Exception {
  public ResizeException(String msg) {
    super(msg);
  }
}
