/*
 * Keeps cookies in memory and mirrors each change to the "funzay_cookies" preferences. Each cookie
 * is stored under its name;domain;path key as Base64 text of its Java serialization. The
 * constructor loads the stored entries back and skips any that fail to decode. Each public method
 * is synchronized and commits its preference change, keeping the map and the stored entries in
 * step.
 */
package com.elravo.fzmobile.httpandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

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

/**
 * A cookie store kept in the app's preferences, so that the Funzay session outlives the process.
 * A cookie replaces the one of the same name, domain and path; an expired one removes it. The
 * cookies (httpclient's BasicClientCookie) are kept serialized.
 */
public class PersistantCookieStore implements CookieStore {
	private static final String PREFS_NAME = "funzay_cookies";

	private final SharedPreferences prefs;
	/**
	 * Linked, so getCookies keeps load or first-add order; replacing a key keeps its place.
	 */
	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

	public PersistantCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// Entries are expected to be the strings that encode writes.
			Cookie cookie = decode((String) entry.getValue());
			if (cookie != null) {
				cookies.put(entry.getKey(), cookie);
			}
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		String key = key(cookie);
		// An expired cookie, as a server sends to delete one, removes the entry with the same key
		// instead of being kept.
		if (cookie.isExpired(new Date())) {
			cookies.remove(key);
			prefs.edit().remove(key).commit();
		} else {
			cookies.put(key, cookie);
			prefs.edit().putString(key, encode(cookie)).commit();
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// Returns a copy, so callers can iterate while other threads add cookies.
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean cleared = false;
		// One editor collects every removal and commits once after the loop.
		SharedPreferences.Editor editor = prefs.edit();
		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				it.remove();
				editor.remove(entry.getKey());
				cleared = true;
			}
		}
		editor.commit();
		return cleared;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		prefs.edit().clear().commit();
	}

	public synchronized void removeCookie(Cookie cookie) {
		String key = key(cookie);
		cookies.remove(key);
		prefs.edit().remove(key).commit();
	}

	private static String key(Cookie cookie) {
		// Example: name "sid", domain "h", path "/" gives "sid;h;/"; a null domain or path appears
		// as "null".
		return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
	}

	private static String encode(Cookie cookie) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(cookie);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	private static Cookie decode(String text) {
		// Any failure, such as bad Base64 or a class that cannot be loaded, yields null, and the
		// constructor drops that entry.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
			return (Cookie) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
