package com.gemius.sdk.adocean.internal.mraid.resize;

import com.gemius.sdk.adocean.internal.common.AdOceanAdView;

/**
 * the resize listener.
 */

public interface ResizeListener extends AdOceanAdView.CloseButtonListener {
  /**
   * the on resize success callback.
   */
  void onResizeSuccess();

  /**
   * the on resize error callback.
   * @param exception the exception thrown.
   */
  void onResizeError(ResizeException exception);
}
