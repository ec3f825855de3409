/*
 * Parses a JSON ad response body into an AdResponse for the request framework, which calls
 * parseStream. The body must hold an "ads" array. The code, url, format and hitUrls fields of each
 * element are written into one shared AdResponse, so a later element overwrites values set by an
 * earlier one. Parse failures escape as a RequestException through sneakyThrow, without a throws
 * clause.
 */
package com.gemius.sdk.adocean.internal.communication;

import android.text.TextUtils;

import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.internal.communication.RequestAbstract;
import com.gemius.sdk.internal.communication.RequestException;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestJsonAd extends RequestAbstract {
	private final String logTag = "RequestJsonAd";

	private static AdResponse parseAd(InputStream stream) {
		String string = Utils.convertStreamToString(stream);
		AdResponse result = null;

		// An empty body is logged and yields null rather than an exception.
		if (string != null && !TextUtils.isEmpty(string)) {
			try {
				result = new AdResponse();
				JSONArray ads = new JSONObject(string).getJSONArray("ads");
				for (int i = 0; i < ads.length(); ++i) {
					JSONObject adObj = ads.getJSONObject(i);
					String data = null;
					try {
						data = adObj.getString("code");
						// Blank code is stored as null. A missing field throws before setData,
						// which leaves any earlier value in place.
						if (TextUtils.isEmpty(data.trim())) {
							data = null;
						}
						result.setData(data);
					} catch (Exception e) {
					}

					String dataUrl = null;
					try {
						dataUrl = adObj.getString("url");
						if (TextUtils.isEmpty(dataUrl.trim())) {
							dataUrl = null;
						}
						result.setDataUrl(dataUrl);
					} catch (Exception e) {
					}

					// An unknown type string leaves the type unchanged, which is null if it was
					// never set. A missing width or height keeps the previous value.
					try {
						JSONObject format = adObj.getJSONObject("format");
						String type = format.getString("type");
						if (type.equals("billboard")) {
							result.setType(Ad.Type.BILLBOARD);
						} else if (type.equals("interstitial")) {
							result.setType(Ad.Type.INTERSTITIAL);
						} else if (type.equals("empty")) {
							result.setType(Ad.Type.EMPTY);
						}
						try {
							result.setWidth(format.getInt("width"));
						} catch (Exception e) {
						}
						
						try {
							result.setHeight(format.getInt("height"));
						} catch (Exception e) {
						}
					} catch (Exception e) {
						// A missing format is fatal only when the ad has code or url, so empty
						// placements still parse.
						if (data != null || dataUrl != null) {
							// This RequestException is not a JSONException, so it passes the outer
							// catch unchanged.
							throw sneakyThrow(new RequestException("Response error: cannot read format->type JSON field" + e));
						}
					}

					if (adObj.has("hitUrls")) {
						JSONObject hitUrls = adObj.getJSONObject("hitUrls");
						if (hitUrls.has("onVisible")) {
							result.setHitUrlOnVisible(hitUrls.getString("onVisible"));
						}

						if (hitUrls.has("onLoaded")) {
							result.setHitUrlOnLoaded(hitUrls.getString("onLoaded"));
						}

						if (hitUrls.has("onOpen")) {
							JSONObject onOpen = hitUrls.getJSONObject("onOpen");
							Iterator schemes = onOpen.keys();
							while (schemes.hasNext()) {
								String scheme = (String) schemes.next();
								String clickUrl = onOpen.getString(scheme);
								// The "default" key sets the fallback open URL; every other key is
								// taken as a URL scheme with its own open URL.
								if (scheme.equals("default")) {
									result.setHitUrlOnOpen(clickUrl);
								} else {
									result.setHitUrlOnOpen(scheme, clickUrl);
								}
							}
						}

						if (hitUrls.has("onClose")) {
							result.setHitUrlOnClose(hitUrls.getString("onClose"));
						}
					}
				}
			} catch (JSONException e) {
				// A missing "ads" array or a malformed hitUrls block fails the whole response.
				throw sneakyThrow(new RequestException("Error while parsing ad definition", e));
			}
		} else {
			SDKLog.e("RequestJsonAd ServiceHandler : Couldn\'t get any data from the url");
		}

		return result;
	}

	@Override
	protected final Object parseStream(InputStream stream) {
		return RequestJsonAd.parseAd(stream);
	}

	// Throws the given exception without requiring it to be declared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the checked exception is thrown unchanged. The
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
