package com.gemius.sdk.adocean.internal.mraid;

/**
 * Interface for communication between mraid controller and view widget
 */
public interface MraidControllerListenerInterface {
	/**
	 * Property to inform controller, if ad is visible to user.
	 */
	public void setIsAdVisible(boolean adVisible);

	/**
	 * Inform controller that creative has completed loading
	 */
	public void onLoaded();

	/**
	 * Inform controller that creative has requested the widget to close
	 */
	public void onClosed();
}
