/*
 * Reports the outcome of an expand, either success or an ExpandException failure, and extends
 * AdOceanAdView.CloseButtonListener.
 */
package com.gemius.sdk.adocean.internal.mraid.expand;

import com.gemius.sdk.adocean.internal.common.AdOceanAdView;

public interface ExpandListener extends AdOceanAdView.CloseButtonListener {

  void onExpandSuccess();

  void onExpandError(ExpandException expandException);
}
