/*
 * Singleton HttpClient CookieStore that keeps cookies in a map keyed by name, domain and path,
 * mirrored into one SharedPreferences string. Every change rewrites the whole list: each cookie is
 * wrapped in SerializableCookie, the list is Java-serialized and then Base64-encoded. Construction
 * reverses this once through load, then drops cookies that expired in the meantime. Public methods
 * synchronize on the instance, so request threads share one map.
 */
package com.zenrilix.ileberryapk.utils.io.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.log4j.Logger;

/**
 * Cookie store kept in the app's SharedPreferences, so the session cookie survives restarts.
 */
public class ILBPersistentCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "ILBCookiePrefs";
    private static final String COOKIE_PREFS_KEY = "cookies";

    private static ILBPersistentCookieStore mInstance = null;

    /**
     * LinkedHashMap keeps insertion order for getCookies and for the saved list.
     */
    private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();
    private final SharedPreferences mPrefs;
    private Logger mLogger = Logger.getLogger(ILBPersistentCookieStore.class);

    private ILBPersistentCookieStore() {
        // The store depends on ILBContextUtil already holding a context when getInstance is first
        // called.
        mPrefs = ILBContextUtil.getInstance().getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        load();
        // Removes cookies that expired while the app was not running, and rewrites the preference
        // only if any were removed.
        clearExpired(new Date());
    }

    public static synchronized ILBPersistentCookieStore getInstance() {
        if (mInstance == null) {
            mInstance = new ILBPersistentCookieStore();
        }
        return mInstance;
    }

    /**
     * Replaces a cookie of the same name, domain and path; an expired cookie only removes it.
     */
    @Override
    public synchronized void addCookie(Cookie cookie) {
        String key = cookieKey(cookie);
        // Removing first means a renewed cookie moves to the end of the order, because a plain put
        // on an existing key keeps its old position. It also makes an already-expired cookie act
        // as a deletion.
        mCookies.remove(key);
        if (!cookie.isExpired(new Date())) {
            mCookies.put(key, cookie);
        }
        save();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // Returns a copy, so callers can iterate while other threads add cookies.
        return new ArrayList<Cookie>(mCookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        Iterator<Cookie> it = mCookies.values().iterator();
        while (it.hasNext()) {
            if (it.next().isExpired(date)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        mCookies.clear();
        // apply() writes to disk asynchronously, and the in-memory map is cleared at once.
        mPrefs.edit().remove(COOKIE_PREFS_KEY).apply();
    }

    private static String cookieKey(Cookie cookie) {
        // The domain is lowercased and a null path counts as "/". "Example.com" and "example.com"
        // therefore share a key such as "JSESSIONID;example.com;/".
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase();
        String path = cookie.getPath() == null ? "/" : cookie.getPath();
        return cookie.getName() + ";" + domain + ";" + path;
    }

    /**
     * Serializes every cookie on each change, so the cost grows with the number of cookies stored.
     */
    private void save() {
        ArrayList<SerializableCookie> list = new ArrayList<SerializableCookie>();
        for (Cookie cookie : mCookies.values()) {
            list.add(new SerializableCookie(cookie));
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(list);
            oos.close();
            // NO_WRAP keeps the stored text on one line. load decodes it with the same flag.
            mPrefs.edit().putString(COOKIE_PREFS_KEY,
                    Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            mLogger.error("save cookies occur IOException ", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        // No stored value means the store starts empty.
        String stored = mPrefs.getString(COOKIE_PREFS_KEY, null);
        if (stored == null) {
            return;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            List<SerializableCookie> list = (List<SerializableCookie>) ois.readObject();
            ois.close();
            for (SerializableCookie sc : list) {
                Cookie cookie = sc.getCookie();
                // Keys are recomputed from each cookie, since only the cookies themselves are
                // serialized.
                mCookies.put(cookieKey(cookie), cookie);
            }
            mLogger.info("loaded " + mCookies.size() + " cookies");
        } catch (IOException e) {
            mLogger.error("load cookies occur IOException ", e);
        } catch (ClassNotFoundException e) {
            mLogger.error("load cookies occur ClassNotFoundException ", e);
        }
    }
}
