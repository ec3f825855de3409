/*
 * Returns the whole response body as one string and leaves any interpretation to the caller.
 */
package com.gemius.sdk.adocean.internal.communication;

import com.gemius.sdk.internal.communication.RequestAbstract;
import com.gemius.sdk.internal.utils.Utils;

import java.io.InputStream;

public class RequestUrlAd extends RequestAbstract {
	@Override
	protected final Object parseStream(InputStream stream) {
		return Utils.convertStreamToString(stream);
	}
}
