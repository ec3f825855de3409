/*
 * Checked exception holding only a message, delivered through ExpandListener.onExpandError.
 */
package com.gemius.sdk.adocean.internal.mraid.expand;

public class ExpandException extends Exception {
  public ExpandException(String msg) {
    super(msg);
  }

}
