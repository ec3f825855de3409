/*
 * Static helpers used across the SDK: quiet closing of streams, scanners and connections, reading
 * a stream or asset into a string, device checks (battery, memory class, network, API level),
 * opening a URL in another app, and small string builders. The methods share no state. Several of
 * them swallow failures and return a fallback value, so callers must check the returned value
 * instead of catching exceptions.
 */
package com.gemius.sdk.internal.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.gemius.sdk.internal.log.SDKLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;

public final class Utils {
	private static final String TAG = "Utils";

	private Utils() {
	}

	public static boolean isUiThread() {
		return ConcurrentUtils.isRunningOnMainThread();
	}

	public static void closeQuietly(@Nullable Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {}
		}
	}

	/**
	 * Scanner also implements Closeable, but this more specific overload is chosen for it.
	 * Scanner.close() declares no IOException, so only IllegalStateException is ignored.
	 */
	public static void closeQuietly(@Nullable Scanner scanner) {
		if (scanner != null) {
			try {
				scanner.close();
			} catch (IllegalStateException ignored) {}
		}
	}

	public static void disconnectQuietly(HttpURLConnection httpUrlConnection) {
		if (httpUrlConnection != null) {
			httpUrlConnection.disconnect();
		}
	}

	/**
	 * Reads the whole stream into a string.
	 *
	 * @throws IOException
	 * 		if the stream cannot be read.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		Scanner s = null;
		try {
			s = new Scanner(is);
			// The "\A" delimiter matches only the start of input, so one next() returns the whole
			// stream; an empty stream gives an empty string, while a failed read still makes next()
			// throw NoSuchElementException, reported here as IOException.
			return s.useDelimiter("\\A").hasNext() || s.ioException() != null ? s.next() : "";
		} catch (Throwable t) {
			throw new IOException(t);
		} finally {
			closeQuietly(s);
		}
	}

	/**
	 * Retrieves battery level from the sticky battery {@link Intent}.
	 *
	 * @return battery level if available, -1 otherwise.
	 */
	public static float getBatteryLevel(Context context) {
		if (context == null)
			return -1;

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver registers nothing and returns the last sticky
		// ACTION_BATTERY_CHANGED intent, or null if there is none.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		if (batteryStatus == null)
			return -1;

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// The result is a fraction, not a percentage: level 45 on scale 100 gives 0.45.
		return (float) level / (float) scale;
	}

	public static int getMemoryClass(Context context) {
		try {
			ActivityManager ac = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
			return ac.getMemoryClass();
		} catch (Exception ex) {
			// Any failure, such as a null service, falls back to MIN_MEMORY_CLASS, which still
			// passes the check in isRunningOnValidDevice.
			return Const.MIN_MEMORY_CLASS;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		// Without ACCESS_NETWORK_STATE the connectivity queries below cannot be made, so the
		// network is treated as available.
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")
				!= PackageManager.PERMISSION_GRANTED)
			return true;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// On API 23 and above the active network's capabilities are checked. Older versions use
		// the NetworkInfo connection flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return isNetworkAvailableAndroidM(connectivityManager);
		}

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
	private static boolean isNetworkAvailableAndroidM(ConnectivityManager connectivityManager) {
		Network activeNetwork = connectivityManager.getActiveNetwork();
		if (activeNetwork == null)
			return false;
		NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);
		if (nc == null)
			return false;
		// Only Wi-Fi, cellular and Ethernet transports count. An active network with none of these
		// is reported as unavailable.
		return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
				nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
				nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
	}

	public static String readFromFileAsset(String filename, Context context) {
		StringBuilder returnString = new StringBuilder();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(
					new InputStreamReader(context.getResources().getAssets()
							.open(filename, AssetManager.ACCESS_BUFFER)));

			String line = "";

			// readLine strips line terminators and they are not added back, so an asset with the
			// lines "a" and "b" yields "ab".
			while ((line = reader.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
			// A missing asset or a failed read gives null rather than empty or partial content.
			return null;
		} finally {
			closeQuietly(reader);
		}

		return returnString.toString();
	}

	public static boolean sendOpenUrlIntent(Context context, String url) {
		try {
			// Escape square brackets so the URL can be parsed
			url = url.replace("]", "%5D").replace("[", "%5B");

			URI uri = new URI(url);
			if (uri.getScheme() == null) {
				if (url.startsWith("//"))
					url = "http:" + url;
				else
					url = "http://" + url;
			}

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(url));
			// setDataAndType sets the data again and adds the video/mp4 MIME type, so a video
			// player can match the intent.
			if (url.endsWith(".mp4")) {
				intent.setDataAndType(Uri.parse(url), "video/mp4");
			}

			// Starting an activity from a non-Activity context, such as the application context,
			// requires FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			SDKLog.e("sendOpenUrlIntent(" + url + ") exception", e);
			return false;
		}
	}

	/**
	 * Appends ", name='value'", and nothing at all when param is null, for use inside toString()
	 * builders.
	 */
	public static void toStringAppend(StringBuilder sb, String name, Object param) {
		if (param != null) {
			sb.append(", ").append(name).append('=').append('\'').append(param.toString()).append('\'');
		}
	}

	public static String join(String separator, String... strings) {
		return join(separator, Arrays.asList(strings));
	}

	/**
	 * Returns "" for no elements. join(",", "a", "b") gives "a,b", with no trailing separator.
	 */
	public static String join(String separator, Iterable<String> strings) {
		Iterator<String> iterator = strings.iterator();
		if (!iterator.hasNext())
			return "";

		StringBuilder sb = new StringBuilder();
		sb.append(iterator.next());
		while (iterator.hasNext()) {
			sb.append(separator).append(iterator.next());
		}
		return sb.toString();
	}

	public static String singleQuoted(String string) {
		return '\'' + string + '\'';
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * Any throwable is logged as a warning and dropped, so repeated calls do not fail.
	 */
	public static void safeUnregisterBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (Throwable ignored) {
			SDKLog.w("Failed to unregister receiver (not actually registered?)", ignored);
		}
	}

	/**
	 * Requires API level 19 (KitKat) or higher and a memory class of at least MIN_MEMORY_CLASS.
	 */
	public static boolean isRunningOnValidDevice(Context appContext) {
		return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
				Utils.getMemoryClass(appContext) >= Const.MIN_MEMORY_CLASS;
	}

	/**
	 * A mutable, unsynchronized box holding one value, which is null until set. Reading it from
	 * another thread needs outside synchronization.
	 */
	public static class Holder<T> {
		private T value;

		public T getValue() {
			return value;
		}

		public void setValue(T value) {
			this.value = value;
		}
	}
}
