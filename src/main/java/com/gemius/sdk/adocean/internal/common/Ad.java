/*
 * Defines the ad kinds that a parsed response can be tagged with, and holds no state of its own.
 */
package com.gemius.sdk.adocean.internal.common;

public class Ad {
	public enum Type {
		UNKNOWN,
		EMPTY,
		BILLBOARD,
		INTERSTITIAL
	}

	public Ad() {
	}
}
