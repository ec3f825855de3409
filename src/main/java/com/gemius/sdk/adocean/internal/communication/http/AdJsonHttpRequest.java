/*
 * Fetches an ad definition as JSON over HTTP GET and turns it into an AdResponse. getUrl picks the
 * request address and the base class sends it. parse then reads the body and walks each entry of
 * the "ads" array into one shared builder. Finally it records the scheme and host of a hit URL as
 * the cookie hit domain in the global config. Missing optional fields are skipped and leave
 * builder fields unset, while an unreadable body or broken required structure becomes a
 * RequestException.
 */
package com.gemius.sdk.adocean.internal.communication.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;
import com.gemius.sdk.adocean.internal.communication.dto.AdResponse;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.communication.RequestException;
import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP GET request to load json definition of advertisement.
 */
public class AdJsonHttpRequest extends AdOceanHttpRequest<AdResponse> {

	private static final String LOG_TAG = "RequestJsonAd";

	private final AdRequest adRequest;

	public AdJsonHttpRequest(HTTPClient httpClient, Resolver<String> userAgentResolver, AdRequest adRequest) {
		super(httpClient, userAgentResolver);
		this.adRequest = adRequest;
	}


	/**
	 * Code, url and baseUrl are optional: a blank value is nulled before use and a missing key
	 * leaves the field unset. A missing or unreadable format is an error only when markup or a
	 * markup URL was already found, so an entry with neither may omit it.
	 */
	static private void parseAd(AdResponse.Builder response, JSONObject ad) throws RequestException, JSONException {
		parseCode(response, ad);
		try {
			String url = ad.getString(Keys.URL);
			if (TextUtils.isEmpty(url.trim())) {
				url = null;
			}
			response.setDataUrl(Uri.parse(url));
		} catch (Exception e) {
			// if url not specified -> url is null
		}
		try {
			String baseUrl = ad.getString(Keys.BASE_URL);
			if (TextUtils.isEmpty(baseUrl.trim())) {
				baseUrl = null;
			}
			response.setBaseUrl(Uri.parse(baseUrl));
		} catch (Exception e) {
			// if baseUrl not specified -> baseUrl is null
		}
		try {
			JSONObject format = ad.getJSONObject(Keys.FORMAT);
			parseFormat(response, format);
		} catch (Exception e) {
			if (response.getData() != null || response.getDataUrl() != null) {
				// if ad definition exists
				throw new RequestException("Response error: cannot read format->type JSON field", e);
			}
		}

		// A present but non-object hitUrls value throws JSONException out of this method, unlike
		// the optional fields above.
		if (ad.has(Keys.HIT_URL)) {
			JSONObject hitUrl = ad.getJSONObject(Keys.HIT_URL);
			parseHitUrl(response, hitUrl);
		}
	}

	/**
	 * The "code" key is read twice: as a string for the markup and as an object holding the AdMob
	 * unit id. Whichever read fails leaves its field unset.
	 */
	static private void parseCode(AdResponse.Builder response, JSONObject ad) {
		try {
			String data = ad.getString(Keys.CODE);
			if (TextUtils.isEmpty(data.trim())) {
				data = null;
			}
			response.setData(data);
		} catch (Exception e) {
			// if code not specified -> data is null
		}
		try {
			String adUnitId = ad.getJSONObject(Keys.CODE).getString(Keys.GOOGLE_AD_UNIT_ID);
			if (TextUtils.isEmpty(adUnitId.trim())) {
				adUnitId = null;
			}
			response.setAdMobAdUnitId(adUnitId);
		} catch (Exception e) {
			// if adUnitId not specified -> adMobAdUnitId is null
		}
	}

	/**
	 * Any type name not listed here sets nothing, so the response later reports UNKNOWN. Width and
	 * height that cannot be read keep the builder's int default of 0.
	 */
	static private void parseFormat(AdResponse.Builder response, JSONObject format) throws JSONException {
		String type = format.getString(Keys.TYPE);
		switch (type) {
			case AdTypeName.BILLBOARD:
				response.setType(AdType.BILLBOARD);
				break;
			case AdTypeName.INTERSTITIAL:
				response.setType(AdType.INTERSTITIAL);
				break;
			case AdTypeName.EMPTY:
				response.setType(AdType.EMPTY);
				break;
			case AdTypeName.ADMOB:
				response.setType(AdType.GOOGLE_ADMOB);
				break;
			default: // nothing
		}

		try {
			response.setWidth(format.getInt(Keys.WIDTH));
		} catch (Exception e) {
			// if width not specified -> width stays unset
		}
		try {
			response.setHeight(format.getInt(Keys.HEIGHT));
		} catch (Exception e) {
			// if height not specified -> height stays unset
		}
	}

	/**
	 * Each hit key is optional, but once present its value must read as a string, or as an object
	 * for onOpen, or JSONException is thrown.
	 */
	static private void parseHitUrl(AdResponse.Builder response, JSONObject hitUrl) throws JSONException {
		if (hitUrl.has(Keys.HIT_URL_ON_VISIBLE)) {
			String onVisible = hitUrl.getString(Keys.HIT_URL_ON_VISIBLE);
			try {
				response.setHitUrlOnVisible(Uri.parse(onVisible));
			} catch (Exception e) {
				// ignore unparsable URL
			}
		}
		if (hitUrl.has(Keys.HIT_URL_ON_LOADED)) {
			String onLoaded = hitUrl.getString(Keys.HIT_URL_ON_LOADED);
			try {
				response.setHitUrlOnLoaded(Uri.parse(onLoaded));
			} catch (Exception e) {
				// ignore unparsable URL
			}
		}
		if (hitUrl.has(Keys.HIT_URL_ON_OPEN)) {
			JSONObject onOpen = hitUrl.getJSONObject(Keys.HIT_URL_ON_OPEN);
			parseOnOpen(response, onOpen);
		}
		if (hitUrl.has(Keys.HIT_URL_ON_CLOSE)) {
			String onClose = hitUrl.getString(Keys.HIT_URL_ON_CLOSE);
			try {
				response.setHitUrlOnClose(Uri.parse(onClose));
			} catch (Exception e) {
				// ignore unparsable URL
			}
		}
	}

	/**
	 * Every key other than "default" is stored as a link scheme, so {"default": a, "market": b}
	 * sets a as the fallback and b for market links.
	 */
	static private void parseOnOpen(AdResponse.Builder response, JSONObject onOpen) throws JSONException {
		final Iterator<String> iter = onOpen.keys();
		while (iter.hasNext()) {
			final String key = iter.next();
			final String value = onOpen.getString(key);

			try {
				final Uri uri = Uri.parse(value);
				if (key.equals(Keys.ON_OPEN_DEFAULT)) {
					response.setDefaultOnOpenHitUrl(uri);
				} else {
					response.setOnOpenHitUrlForScheme(key, uri);
				}
			} catch (Exception e) {
				// ignore unparsable URL
			}
		}
	}

	@Override
	@NonNull
	protected URL getUrl(final Context context) throws MalformedURLException, RequestException {
		// One timestamp serves whichever URI is chosen; a preview URI, when present, takes
		// precedence over the request's own.
		final long timeStamp = System.currentTimeMillis();
		Uri uri = PreviewSettings.getPreviewRequestUri(timeStamp);
		if (uri == null) {
			uri = adRequest.getUri(timeStamp);
		}
		if (uri == null) {
			throw new RequestException("Error in HTTP request: Emitter URL null.");
		}
		return new URL(uri.toString());
	}

	@Nullable
	@Override
	protected AdResponse parse(final InputStream inputStream) throws RequestException {
	    AdResponse response;
		try {
			final String jsonStr = Utils.convertStreamToString(inputStream);
			if (jsonStr == null || TextUtils.isEmpty(jsonStr)) {
				SDKLog.e(LOG_TAG, " ServiceHandler : Couldn't get any data: " + jsonStr);
				return null;
			} else {
				try {
					response = parseAdResponse(new JSONObject(jsonStr));
					updateCookieHitDomain(response);
				} catch (JSONException e) {
					SDKLog.w("Invalid ad json:\n" + jsonStr);
					throw new RequestException("Error while parsing ad definition", e);
				}
			}
		} catch (IOException e) {
			throw new RequestException("Could not get content", e);
		} finally {
			Utils.closeQuietly(inputStream);
		}
		return response;
	}

	private AdResponse parseAdResponse(JSONObject jsonObj) throws JSONException, RequestException {
		AdResponse.Builder adResponseBuilder = new AdResponse.Builder();
		parseAds(adResponseBuilder, jsonObj);
		return adResponseBuilder.build();
	}

	private void updateCookieHitDomain(final AdResponse adResponse) {
		URI hitUrl = safeCreateUrl(adResponse.getHitUrlOnLoaded());
		if (hitUrl == null) {
			hitUrl = safeCreateUrl(adResponse.getHitUrlOnVisible());
		}
		if (hitUrl == null) {
			hitUrl = safeCreateUrl(adResponse.getHitUrlOnClose());
		}
		if (hitUrl != null) {
			Config.get().getCookieHelperConfig().setHitDomain(hitUrl.getScheme() + "://" + hitUrl.getHost(), false);
		}
	}

	@Nullable
	private URI safeCreateUrl(final String url) {
		try {
			return URI.create(url.replace("[TIMESTAMP]", "0"));
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	@Nullable
	private URI safeCreateUrl(final Uri uri) {
		if (uri == null) {
			return null;
		}
		return safeCreateUrl(uri.toString());
	}

	/**
	 * All entries write into the same builder, so for single-valued fields a later ad overwrites
	 * an earlier one, while scheme entries accumulate. An empty array yields a response whose
	 * isEmpty is true, and a missing "ads" key throws JSONException.
	 */
	private void parseAds(AdResponse.Builder response, JSONObject jsonObj) throws JSONException, RequestException {

		JSONArray ads = jsonObj.getJSONArray(Keys.ADS);

		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			parseAd(response, ad);
		}
	}

	/**
	 * Type names as they appear in the "type" field of the "format" object.
	 */
	private interface AdTypeName {
		String EMPTY = "empty";
		String BILLBOARD = "billboard";
		String INTERSTITIAL = "interstitial";
		String ADMOB = "googleAdMob";
	}

	private interface Keys {
		String ADS = "ads";
		String FORMAT = "format";
		String TYPE = "type";
		String WIDTH = "width";
		String HEIGHT = "height";
		String HIT_URL = "hitUrls";
		String HIT_URL_ON_VISIBLE = "onVisible";
		String HIT_URL_ON_OPEN = "onOpen";
		String ON_OPEN_DEFAULT = "default";
		String HIT_URL_ON_CLOSE = "onClose";
		String HIT_URL_ON_LOADED = "onLoaded";
		String CODE = "code";
		String URL = "url";
		String BASE_URL = "baseUrl";
		String GOOGLE_AD_UNIT_ID = "adUnit";
	}
}
