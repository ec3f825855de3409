package com.gemius.sdk.internal.communication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.gemius.sdk.internal.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cookie store kept in memory, keyed by cookie name, and mirrored to
 * "GemiusSharedPrefs".
 */
public class CookieHelper {
	private static volatile CookieHelper instance;

	/** map containing cookies */
	private ConcurrentHashMap<String, HttpCookie> cookies = new ConcurrentHashMap<String, HttpCookie>();

	private Context context;

	private CookieHelper(Context context) {
		this.context = context;
		loadCookies(this.context, "GemiusSharedPrefs");
	}

	/**
	 * Double-checked singleton. Only the first caller's context is kept, and later context
	 * arguments are ignored.
	 */
	public static CookieHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (CookieHelper.class) {
				if (instance == null) {
					instance = new CookieHelper(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Empties both the memory map and the whole preferences file, including the "names" index.
	 */
	@SuppressLint("CommitPrefEdits")
	public void clear() {
		synchronized (cookies) {
			cookies.clear();
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("GemiusSharedPrefs", Context.MODE_PRIVATE).edit();
		editor.clear();
		Utils.commitOrApplyPreferences(editor);
	}

	/**
	 * Adds <code>cookies</code> values to <code>{@link URLConnection}</code>
	 * headers. Clears cookies with expired lifespan.
	 * 
	 * @param connection
	 *            Will have cookie header updated.
	 */
	public void addCookieHeader2URLConnection(URLConnection connection) {
		// Expired cookies are removed while matching. A domain matches on equality or on a
		// dot-bounded suffix: "a.example.com" matches "example.com", but "badexample.com" does
		// not.
		List<HttpCookie> targetCookies = new ArrayList<HttpCookie>();
		synchronized (cookies) {
			for (Iterator<Map.Entry<String, HttpCookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, HttpCookie> entry = it.next();
				HttpCookie cookie = entry.getValue();
				// Remove cookie from local store if it has expired
				if (cookie.hasExpired()) {
					it.remove();
				} else {
					boolean equals = false;
					String domain = cookie.getDomain();
					String host = connection.getURL().getHost();
					if (domain != null && host != null) {
						// A leading dot (Domain=.example.com) is not part of the domain.
						String domainLowerCase = domain.toLowerCase().replaceFirst("^\\.", "");
						String hostLowerCase = host.toLowerCase();
						if (hostLowerCase.equals(domainLowerCase)) {
							equals = true;
						} else if (hostLowerCase.endsWith(domainLowerCase)) {
							if ((hostLowerCase.length() - domainLowerCase.length()) > 0) {
								// The part of the host before the suffix.
								String x = hostLowerCase.substring(0, hostLowerCase.length() - domainLowerCase.length());
								if (x.endsWith(".")) {
									equals = true;
								}
							}
						}
					}
					if (equals) {
						String path1 = connection.getURL().getPath();
						String path2 = cookie.getPath();
						boolean equals2 = false;
						// Reference comparison here only catches the case where both paths are
						// null or are the same object; a cookie without a path is sent on any path.
						if (path1 == path2 || path2 == null) {
							equals2 = true;
						} else if (path1 != null && path2 != null) {
							equals2 = path1.startsWith(path2);
						}
						if (equals2) {
							targetCookies.add(cookie);
						}
					}
				}
			}
		}
		List<String> cookieStringList = formatCookieHeader(targetCookies);
		StringBuilder sb = new StringBuilder();
		for (String string : cookieStringList) {
			sb.append(string).append("; ");
		}
		if (sb.length() > 0) {
			// Drops the trailing "; ", so "a=1; b=2; " is sent as "a=1; b=2".
			connection.setRequestProperty("Cookie", sb.substring(0, sb.length() - 2));
		}
	}

	/**
	 * Parses Set-Cookie* headers and stores them in a map.
	 * @param connection Its response headers are read.
	 * @see #parseHeader(URLConnection)
	 */
	public void parse(URLConnection connection) {
		List<String> headers = parseHeader(connection);
		if (headers != null && !headers.isEmpty()) {
			synchronized (cookies) {
				for (String header : headers) {
					List<HttpCookie> cookieList = HttpCookie.parse(header);
					if (cookieList != null) {
						for (HttpCookie cookie : cookieList) {
							// A cookie without a Domain belongs to the host that set it.
							if (cookie.getDomain() == null) {
								cookie.setDomain(connection.getURL().getHost());
							}
							// Because the map is keyed by name alone, a cookie with the same name
							// but a different domain or path replaces the stored one.
							if (cookie.hasExpired()) {
								// Remove cookie from store
								cookies.remove(cookie.getName());
							} else {
								cookies.remove(cookie.getName());
								cookies.put(cookie.getName(), cookie);
							}
						}
					}
				}

				// save cookies
				SharedPreferences.Editor editor = context.getSharedPreferences("GemiusSharedPrefs", Context.MODE_PRIVATE)
						.edit();
				// Expired entries are removed from the map, and the index and blobs are then
				// rewritten from the remaining keys. The key set is a live view, so a removal
				// through it also drops the map entry.
				synchronized (cookies) {
					Set<String> keys = cookies.keySet();
					for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
						String key = iterator.next();
						HttpCookie cookie = cookies.get(key);
						if (cookie.hasExpired()) {
							iterator.remove();
							cookies.remove(key);

							editor.remove("cookie_" + cookie.getName());
						}
					}

					// Save cookies list index
					editor.putString("names", TextUtils.join(",", keys));

					// Save/update cookies
					for (String cookieName : keys) {
						HttpCookie cookie = this.cookies.get(cookieName);
						SerializableCookie sCookie = new SerializableCookie(cookie);
						editor.putString("cookie_" + cookieName, serializeCookie(sCookie));
					}
					// apply() is used from API 9 on, and commit() only before that.
					if (Build.VERSION.SDK_INT >= 9) {
						editor.apply();
					} else {
						editor.commit();
					}
				}
			}
		}
	}

	/**
	 * Entries that fail to read back or have already expired are skipped silently, and their
	 * stored blobs are left in place.
	 */
	private void loadCookies(Context ctx, String cookiePrefsKey) {
		SharedPreferences prefs = ctx.getSharedPreferences(cookiePrefsKey, Context.MODE_PRIVATE);
		String namesOfCookies = prefs.getString("names", null);
		if (namesOfCookies != null) {
			synchronized (cookies) {
				for (String cookieName : TextUtils.split(namesOfCookies, ",")) {
					String sCookie = prefs.getString("cookie_" + cookieName, null);
					if (sCookie != null) {
						HttpCookie cookie = deserializeCookie(sCookie);
						if (cookie != null) {
							if (!cookie.hasExpired()) {
								cookies.put(cookieName, cookie);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Serialize cookie to string via Hex.<br/>
	 * 
	 * @param cookie
	 *            will be serialized.
	 * @return Serialized string.
	 */
	private static String serializeCookie(SerializableCookie cookie) {
		String sCookie = null;

		ObjectOutputStream oos = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			oos = new ObjectOutputStream(os);
			oos.writeObject(cookie);
			sCookie = toHex(os.toByteArray());
			oos.close();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return sCookie;
	}

	/**
	 * Deserialize cookie from string via Hex.<br/>
	 * 
	 * @param sCookie
	 *            serialized cookie.
	 * @return Deserialized cookie.
	 */
	private static HttpCookie deserializeCookie(String sCookie) {
		HttpCookie httpCookie = null;

		ObjectInputStream ois = null;
		try {
			int len = sCookie.length();
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				data[i / 2] = (byte) ((Character.digit(sCookie.charAt(i), 16) << 4) + Character
						.digit(sCookie.charAt(i + 1), 16));
			}
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			ois = new ObjectInputStream(is);
			
			Object o;
			o = ois.readObject();
			try {
				SerializableCookie sC = (SerializableCookie) o;
				httpCookie = sC.getCookie();
			} catch (ClassCastException e) {
				// Accepts blobs written with either SerializableCookie class. If the second cast
				// also fails, the result is null.
				com.gemius.sdk.SerializableCookie sC = (com.gemius.sdk.SerializableCookie) o;
				httpCookie = sC.getCookie();
			}
			ois.close();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return httpCookie;
	}

	@SuppressLint("DefaultLocale")
	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length << 1);
		for (byte b : bytes) {
			// Masks to an unsigned value and pads with a zero, so every byte gives exactly two
			// digits; for example 5 becomes "05".
			int i = b & 0xFF;
			if (i < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(i));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Sorts the given cookies and turns them into strings for use in a
	 * "Cookie:" HTTP header.
	 * 
	 * @param cookies
	 *            The list of Cookies to be formatted.
	 * @return The String representation of the cookies, for use in the "Cookie"
	 *         HTTP header.
	 */
	private static List<String> formatCookieHeader(List<HttpCookie> cookies) {
		// Sorts the caller's list in place. indexOf then finds the first equal cookie, so the
		// $Version prefix is added at most once, before the first cookie and only when it has a
		// version above zero.
		Collections.sort(cookies, new CookiePathComparator());
		List<String> cookieHeader = new ArrayList<String>();
		for (HttpCookie cookie : cookies) {
			int version = cookies.indexOf(cookie);
			if (version == 0 && cookie.getVersion() > 0) {
				cookieHeader.add("$Version=\"1\"");
			}
			cookieHeader.add(cookie.toString());
		}
		return cookieHeader;
	}

	/**
	 * Parses HTTP headers and extracts cookis (Set-Cookie*)
	 * 
	 * @param connection
	 *            Calls {@code URLConnection#getHeaderFields()} to extract
	 *            cookies.
	 * @return Cookies extracted from headers.
	 * @see URLConnection#getHeaderFields()
	 */
	public static List<String> parseHeader(URLConnection connection) {
		List<String> headers = new ArrayList<String>();
		Map<String, List<String>> headerJDK = connection.getHeaderFields();
		Set<String> headerJDKKeys = headerJDK.keySet();
		for (String key : headerJDKKeys) {
			if (!TextUtils.isEmpty(key)) {
				if(key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2")) {
					// ignore key comparison styles
					List<String> values = headerJDK.get(key);
					for (String headerValue : values) {
						headers.add(key + ":" + headerValue);
					}
				}
			} else if (key != null && key.equals("")) {
				List<String> values = headerJDK.get("");
				for (String headerValue : values) {
					headers.add(key + ":" + headerValue);
				}
			}
		}
		return headers;
	}

	/**
	 * Orders same-name cookies so that the one with the longer path comes first, and treats
	 * cookies with different names as equal. This ordering is not transitive, so the sort result
	 * across names is loose.
	 */
	final static class CookiePathComparator implements Comparator<HttpCookie> {
		@Override
		public final int compare(HttpCookie c1, HttpCookie c2) {
			if (c1 == c2) {
				return 0;
			}
			if (c1 == null) {
				return -1;
			}
			if (c2 == null) {
				return 1;
			}

			// path rule only applies to the cookies with same name
			if (!c1.getName().equals(c2.getName())) {
				return 0;
			}

			if (c1.getPath().startsWith(c2.getPath())) {
				return -1;
			}
			if (c2.getPath().startsWith(c1.getPath())) {
				return 1;
			}
			return 0;
		}
	}

}
