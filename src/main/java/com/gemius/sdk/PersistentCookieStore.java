/*
 * Keeps cookies in an in-memory BasicCookieStore and rewrites the whole set to SharedPreferences
 * after each change, so a new instance reads them back in its constructor. Saving and loading use
 * Java serialization encoded as Base64 without line wraps. Only Serializable cookies are written,
 * so any other cookie is lost on reload. A stored value that cannot be read is logged and skipped,
 * leaving whatever cookies were added before the failure.
 */
package com.gemius.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Apache CookieStore of MobilePlugin, mirrored to the SharedPreferences file named by
 * {@link #setCookiesPreferancesName(String)} under the key {@link MobilePlugin#COOKIESTRING}, so
 * cookies survive a new service instance. The cookies HttpClient makes (BasicClientCookie) are
 * Serializable and are written as one Base64 list.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = "GemiusMobilePlugin";
    /**
     * Static, and read only by the constructor, so a later change affects only stores created
     * after it.
     */
    private static String preferencesName = MobilePlugin.SHARED_PREFS_NAME;

    private final BasicCookieStore cookies = new BasicCookieStore();
    private final SharedPreferences prefs;

    /** Names the preferences file; call before the constructor. */
    public static void setCookiesPreferancesName(String name) {
        preferencesName = name;
    }

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A missing key means nothing was saved yet, and the store starts empty.
        String stored = prefs.getString(MobilePlugin.COOKIESTRING, null);
        if (stored == null) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            for (Object cookie : (List<?>) in.readObject()) {
                cookies.addCookie((Cookie) cookie);
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            Log.w(TAG, "Stored cookies could not be read", e);
        }
    }

    @Override
    public void addCookie(Cookie cookie) {
        cookies.addCookie(cookie);
        save();
    }

    @Override
    public List<Cookie> getCookies() {
        return cookies.getCookies();
    }

    @Override
    public boolean clearExpired(Date date) {
        // Saves only when something expired, so an unchanged set is not rewritten.
        boolean cleared = cookies.clearExpired(date);
        if (cleared) {
            save();
        }
        return cleared;
    }

    @Override
    public void clear() {
        cookies.clear();
        save();
    }

    /**
     * One save runs at a time per store. An empty store writes an empty list, so clear() also
     * empties the stored value and old cookies do not come back.
     */
    private synchronized void save() {
        ArrayList<Cookie> list = new ArrayList<Cookie>();
        for (Cookie cookie : cookies.getCookies()) {
            if (cookie instanceof Serializable) {
                list.add(cookie);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(list);
        } catch (IOException e) {
            // On failure the value stored by the previous save is left in place.
            Log.w(TAG, "Cookies could not be stored", e);
            return;
        }
        prefs.edit().putString(MobilePlugin.COOKIESTRING,
                Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
    }
}
