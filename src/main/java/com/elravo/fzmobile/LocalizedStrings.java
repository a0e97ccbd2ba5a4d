/*
 * Looks up short UI strings by integer key for the device's default language, falling back to
 * English. A static initializer builds one SparseArray per language code and puts each into a
 * shared map before any lookup can run. get then picks the table for the current locale's
 * language. If that language has no table, or its table lacks the key, the English entry is
 * returned, or an empty string when English lacks it too.
 */
package com.elravo.fzmobile;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

public final class LocalizedStrings 
{
	/**
	 * These values are the keys in every per-language table, and each table shown holds one entry
	 * for each of the five keys.
	 */
	public static final int FUNZAY_AUTH_ERROR=1;
	public static final int FUNZAY_HTTP_ERROR=2;
	public static final int FUNZAY_RETRY_BUTTON=3;
	public static final int FUNZAY_BACKTOGAME_BUTTON=4;
	public static final int FUNZAY_SHARE_TITLE=5;
	
	/**
	 * Maps a language code, in the form returned by Locale.getLanguage, to its table; it is
	 * written only in the static block, so every later lookup reads a fixed map.
	 */
	private static HashMap<String, SparseArray<String>> messages=new HashMap<String, SparseArray<String>>();
	/**
	 * The class holds only static members; the private constructor keeps it from being
	 * instantiated.
	 */
	private LocalizedStrings() {};
	static
	{
		SparseArray<String> messages_en=new SparseArray<String>();
		messages_en.put(FUNZAY_AUTH_ERROR, "The request requires user authentication<br/>Please login.");
		messages_en.put(FUNZAY_HTTP_ERROR, "The page is inaccessible.<br/>Please, check your internet connection or try again later.");
		messages_en.put(FUNZAY_RETRY_BUTTON, "retry");
		messages_en.put(FUNZAY_BACKTOGAME_BUTTON, "back<br/>to game");
		messages_en.put(FUNZAY_SHARE_TITLE, "Share to\u201a\u00c4\u00b6");
		// The English table is keyed with the same Locale.ENGLISH.getLanguage() expression that
		// get uses for its fallback, so the fallback lookup always finds it.
		messages.put(Locale.ENGLISH.getLanguage(), messages_en);
		
		SparseArray<String> messages_ru=new SparseArray<String>();
		messages_ru.put(FUNZAY_AUTH_ERROR, "\u2013\u00f3\u2013\u221e\u2013\u00f8\u2014\u00c4\u2013\u00e6\u2014\u00c5 \u2014\u00c7\u2014\u00c4\u2013\u00b5\u2013\u00b1\u2014\u00c9\u2013\u00b5\u2014\u00c7 \u2013\u2264\u2014\u00d6\u2013\u00e6\u2013\u00a5\u2013\u221e \u2013\u2264 \u2014\u00c5\u2013\u220f\u2014\u00c5\u2014\u00c7\u2013\u00b5\u2013\u00ba\u2014\u00c9.<br/>\u2013\u00fc\u2013\u00e6\u2013\u2202\u2013\u221e\u2013\u00aa\u2014\u00c9\u2013\u03c0\u2014\u00c5\u2014\u00c7\u2013\u221e, \u2013\u221e\u2013\u2264\u2014\u00c7\u2013\u00e6\u2014\u00c4\u2013\u220f\u2013\u2211\u2014\u00c9\u2013\u03c0\u2014\u00c7\u2013\u00b5\u2014\u00c5\u2014\u00e5.");
		messages_ru.put(FUNZAY_HTTP_ERROR, "\u2013\u00b0\u2014\u00c7\u2014\u00c4\u2013\u221e\u2013\u03a9\u2013\u220f\u2014\u00dc\u2013\u221e \u2013\u03a9\u2013\u00b5\u2013\u00a5\u2013\u00e6\u2014\u00c5\u2014\u00c7\u2014\u00c9\u2013\u00f8\u2013\u03a9\u2013\u221e.<br/>\u2013\u00fc\u2013\u00e6\u2013\u2202\u2013\u221e\u2013\u00aa\u2014\u00c9\u2013\u03c0\u2014\u00c5\u2014\u00c7\u2013\u221e, \u2013\u00f8\u2014\u00c4\u2013\u00e6\u2013\u2264\u2013\u00b5\u2014\u00c4\u2014\u00e5\u2014\u00c7\u2013\u00b5 \u2013\u00ed\u2013\u221e\u2014\u00e0\u2013\u00b5 \u2013\u220f\u2013\u03a9\u2014\u00c7\u2013\u00b5\u2014\u00c4\u2013\u03a9\u2013\u00b5\u2014\u00c7 \u2014\u00c5\u2013\u00e6\u2013\u00b5\u2013\u00a5\u2013\u220f\u2013\u03a9\u2013\u00b5\u2013\u03a9\u2013\u220f\u2013\u00b5 \u2013\u220f\u2013\u00aa\u2013\u220f \u2013\u00f8\u2013\u00e6\u2013\u2264\u2014\u00c7\u2013\u00e6\u2014\u00c4\u2013\u220f\u2014\u00c7\u2013\u00b5 \u2013\u2211\u2013\u221e\u2013\u00f8\u2014\u00c4\u2013\u00e6\u2014\u00c5 \u2013\u00f8\u2013\u00e6\u2013\u2211\u2013\u00a5\u2013\u03a9\u2013\u00b5\u2013\u00b5.");
		messages_ru.put(FUNZAY_RETRY_BUTTON, "\u2013\u00f8\u2013\u00e6\u2013\u2264\u2014\u00c7\u2013\u00e6\u2014\u00c4\u2013\u220f\u2014\u00c7\u2014\u00e5");
		messages_ru.put(FUNZAY_BACKTOGAME_BUTTON, "\u2013\u03a9\u2013\u221e\u2013\u2211\u2013\u221e\u2013\u00a5<br/>\u2013\u2264 \u2013\u220f\u2013\u2265\u2014\u00c4\u2014\u00c9");
		messages_ru.put(FUNZAY_SHARE_TITLE, "\u2013\u00fb\u2014\u00c7\u2013\u00f8\u2014\u00c4\u2013\u221e\u2013\u2264\u2013\u220f\u2014\u00c7\u2014\u00e5 \u2013\u2264\u201a\u00c4\u00b6");
		// This table is stored under the literal code "ru", so it is chosen only when the default
		// locale's language is exactly that code.
		messages.put("ru", messages_ru);
	}
	public static String get(int key)
	{
		// The language is read on every call, so a change to the default locale takes effect on
		// the next lookup without rebuilding the tables.
		String lang=Locale.getDefault().getLanguage();
		// Example: with language ru and key 3, the ru table returns its entry; with language de,
		// which has no table, the English "retry" is returned; with an unknown key such as 9 in
		// any language, both lookups miss and the result is an empty string.
		return messages.containsKey(lang)?
			messages.get(lang).get(key,messages.get(Locale.ENGLISH.getLanguage()).get(key,"")):
				messages.get(Locale.ENGLISH.getLanguage()).get(key,"");
	}
}
