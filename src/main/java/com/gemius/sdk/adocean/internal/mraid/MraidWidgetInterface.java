package com.gemius.sdk.adocean.internal.mraid;

/**
 * Interface for communication between view widget and mraid controller
 */
public interface MraidWidgetInterface {
	/**
	 * Request the view to change orientation
	 */
	void setOrientationProperties(OrientationProperties properties);

	/**
	 * Set whether the creative uses its own close button
	 */
	void useCustomClose(boolean useCustomClose);

	/**
	 * Request to close widget view
	 */
	void closeWidget();

	/**
	 * Open given URL
	 */
	void openUrl(String uri);
}
