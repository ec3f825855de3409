/*
 * Sends one HTTPS GET tracking hit for each intent this IntentService receives. The hit's query
 * carries a caller identifier, the device's ANDROID_ID, screen size, color depth and an installed
 * plugin version. onCreate sets up a persistent cookie store, https support and a user agent on
 * the shared HttpClient, and caches the device properties in fields. onHandleIntent takes the
 * server prefix, identifier and optional extras from intent extras first and shared preferences
 * second, then passes them to doRequest. doRequest builds and checks the URL, executes it and
 * returns a success flag that is only logged.
 */
package com.gemius.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class MobilePlugin extends IntentService {
	// Initialize static vars
	private static String TAG = "GemiusMobilePlugin";
	private static String VERSION_2 = "2.0";

	// Constant keys into pref storage
	public static String SHARED_PREFS_NAME = "GemiusSharedPrefs";
	public static String COOKIESTRING = "GemiusCookieString";

	// Constant keys from intent extras or preferences
	public static String IDENTIFIER = "GemiusIdentifier";
	public static String EXTRAPARAMS = "GemiusExtraParams";
	public static String SERVERPREFIX = "GemiusServerPrefix";

	// Request string parts
	private static String SERVERSUFFIX = ".hit.gemius.pl";

	/**
	 * One client per service instance, reused across intents so cookies and connections carry over
	 * between hits until onDestroy shuts it down.
	 */
	private final DefaultHttpClient httpClient = new DefaultHttpClient();

	/**
	 * Filled once by getSystemProperties during onCreate and read by every doRequest, so a later
	 * screen rotation is not reflected.
	 */
	private int screenX, screenY, colordepth;
	private String uuid;
	private String flashVersion;

	public MobilePlugin() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Cookies are stored under the same preferences name that onHandleIntent uses by default.
		PersistentCookieStore.setCookiesPreferancesName(SHARED_PREFS_NAME);
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		Log.i(TAG, "Using version " + VERSION_2 + " of " + TAG);

		getSystemProperties();

		// Produces a string like "MobilePlugin (Linux; U; Android <release>; <model>; <display>)".
		final String userAgent = "MobilePlugin (Linux; U; Android "
				+ Build.VERSION.RELEASE + "; " + Build.MODEL + "; "
				+ Build.DISPLAY + ")";
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				userAgent);

	}

	private void getSystemProperties() {
		Display d = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		screenX = d.getWidth();
		screenY = d.getHeight();

		PixelFormat tmpPixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(d.getPixelFormat(), tmpPixelFormat);
		// Color depth is the bits per pixel of the display's pixel format, e.g. 32 for RGBA_8888.
		colordepth = tmpPixelFormat.bitsPerPixel;

		uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// A match with this one fixed value only logs a warning; the value is still sent as sarg.
		if ("9774d56d682e549c".equals(uuid)) {
			Log.w(TAG, "This device is using duplicated ANDROID_ID");
		}

		// "-" marks "nothing found": the first package's version is used if it is installed,
		// otherwise the second is tried with a "Flashlite " prefix, and "-" remains if neither
		// exists.
		flashVersion = "-";
		PackageManager pm = getPackageManager();
		try {
			flashVersion = pm.getPackageInfo("com.adobe.flashplayer", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if ("-".equals(flashVersion)) {	// not installed
			try {
				flashVersion = "Flashlite " + pm.getPackageInfo("com.htc.flashliteplugin", 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		httpClient.getConnectionManager().shutdown();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// An extra keyed by SHARED_PREFS_NAME itself can choose another preferences file.
		String prefsName = intent.getStringExtra(SHARED_PREFS_NAME);
		if (prefsName == null)
			prefsName = SHARED_PREFS_NAME;
		SharedPreferences prefs = getSharedPreferences(prefsName,
				MODE_PRIVATE);

		// Each value comes from the intent extra if it is present, otherwise from the preferences.
		// A missing prefix or identifier aborts with no request.
		String serverPrefix;
		// Determine server prefix for request URL
		if (intent.getStringExtra(SERVERPREFIX) != null) {
			serverPrefix = intent.getStringExtra(SERVERPREFIX);
		} else {
			serverPrefix = prefs.getString(SERVERPREFIX, null);
		}

		if (serverPrefix == null) {
			Log.e(TAG,
					"No SERVERPREFIX in preferences or intent. No request made.");
			return;
		}

		// Determine identifier to be used in request URL
		String ident;
		if (intent.getStringExtra(IDENTIFIER) != null) {
			ident = intent.getStringExtra(IDENTIFIER);
		} else {
			ident = prefs.getString(IDENTIFIER, null);
		}

		if (ident == null) {
			Log.e(TAG,
					"No IDENTIFIER in preferences or intent. No request made.");
			return;
		}

		// Extra params are optional, may be null
		String extraParams;
		if (intent.getStringExtra(EXTRAPARAMS) != null) {
			extraParams = intent.getStringExtra(EXTRAPARAMS);
		} else {
			extraParams = prefs.getString(EXTRAPARAMS, null);
		}
		// An empty string counts as absent, so no "&extra=" is appended.
		if ("".equals(extraParams))
			extraParams = null;

		// Try sending request to server
		if (doRequest(serverPrefix, ident, extraParams))
			Log.i(TAG, "Request for '" + ident + "' succeeded.");
		else
			Log.w(TAG, "Request for '" + ident + "' failed.");
	}

	// Build url with GET parameters and send it as HTTPS request
	private boolean doRequest(String serverPrefix, String ident, String extraParams) {
		StringBuilder url = new StringBuilder();
		url.append("https://");
		url.append(serverPrefix);
		url.append(SERVERSUFFIX);
		url.append("/redot.gif");
		url.append("?l=60");
		url.append("&id=");
		url.append(ident);
		url.append("&sarg=");
		url.append(uuid);
		url.append("&screen=");
		url.append(screenX).append("x").append(screenY);
		url.append("&col=");
		url.append(colordepth);
		url.append("&fv=");
		url.append(URLEncoder.encode(flashVersion));
		if (extraParams != null) {
			url.append("&extra=");
			url.append(URLEncoder.encode(extraParams));
		}

		URI requestUri;
		try {
			requestUri = new URI(url.toString());
		} catch (URISyntaxException e) {
			Log.e(TAG, "Invalid request URL: ", e);
			return false;
		}
		// The host check rejects a prefix that changes the parsed host, for example one containing
		// "/" or "@". The comparison ignores case.
		if (!(serverPrefix + SERVERSUFFIX).equalsIgnoreCase(requestUri.getHost())) {
			Log.e(TAG, "Invalid SERVERPREFIX. No request made.");
			return false;
		}

		HttpGet request = new HttpGet(requestUri);

		// Try sending request - on error log it and return false
		try {
			HttpResponse response = httpClient.execute(request);

			// consume entity
			HttpEntity httpEntity = response.getEntity();
			// Consuming the body releases the connection for reuse. A response with no entity
			// counts as a failure before its status is checked.
			if (httpEntity != null) {
				httpEntity.consumeContent();
			} else {
				Log.e(TAG, "HttpEntity is null");
				return false;
			}

			// check status line for HTTP response
			StatusLine statusLine = response.getStatusLine();
			if (statusLine != null) {
				int statusCode = statusLine.getStatusCode();
				// Only 200, 301 and 302 count as success. Any other code, such as 404, logs the
				// reason phrase and returns false.
				switch (statusCode) {
				case HttpStatus.SC_OK:
					break;
				case HttpStatus.SC_MOVED_PERMANENTLY: // 301
					break;
				case HttpStatus.SC_MOVED_TEMPORARILY: // 302
					break;
				default:
					Log.w(TAG,
							"Unknown status response(" + statusCode + "): "
									+ response.getStatusLine().getReasonPhrase());
					return false;
				}

			} else {
				Log.e(TAG, "Status line for http response has not yet been set");
				return false;
			}

		} catch (ClientProtocolException e) {
			Log.e(TAG, "Error during request: ", e);
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Error during request: ", e);
			return false;
		}

		return true;
	}

	public String getVersion() {
		return VERSION_2;
	}

}
