/*
 * Performs GET requests over HttpURLConnection and uses httpclient's RFC 6265 cookie spec to pick
 * stored cookies to send and to parse Set-Cookie replies. One shared instance serves all callers.
 * Cookies are sent or kept only after setCookieStore has been given a store. Each call appends the
 * encoded parameters, adds config headers and cookies, connects, keeps new cookies, reads the body
 * and returns status and body as HttpResponseData.
 */
package com.elravo.fzmobile.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends Funzay's HTTP requests. The cookie store's cookies that match a request go with it, and
 * the cookies the server sets are kept in the store.
 */
public final class HttpManager {
	private static final int TIMEOUT = 30000;
	private static final HttpManager instance = new HttpManager();

	/**
	 * One spec both matches outgoing cookies and parses incoming ones, so both directions follow
	 * the same rules.
	 */
	private final CookieSpec cookieSpec = new RFC6265CookieSpecProvider().create(null);
	/**
	 * Volatile, so a store set on one thread is seen by requests on others.
	 */
	private volatile CookieStore cookieStore;

	private HttpManager() {
	}

	public static HttpManager getInstance() {
		return instance;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/**
	 * A refused connection throws HttpHostConnectException, a connect timeout
	 * ConnectTimeoutException; a null value is sent as empty.
	 */
	public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params, HttpRequestConfig config)
			throws IOException {
		if (params != null && !params.isEmpty()) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (HttpRequestParam param : params) {
				pairs.add(new BasicNameValuePair(param.getName(), param.getValue() == null ? "" : param.getValue()));
			}
			url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
		}
		URL u = new URL(url);
		// Cookies are matched against this origin. A missing port takes the scheme default, 443
		// for https, and an empty path becomes "/".
		CookieOrigin origin = new CookieOrigin(u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort(),
				u.getPath().length() == 0 ? "/" : u.getPath(), "https".equals(u.getProtocol()));
		// The store is read once, so matched and newly set cookies use the same store even if it
		// is replaced mid-request.
		CookieStore store = cookieStore;
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (config != null) {
				for (HttpRequestHeader header : config.getHeaders()) {
					connection.addRequestProperty(header.getName(), header.getValue());
				}
			}
			if (store != null) {
				List<Cookie> matching = new ArrayList<Cookie>();
				Date now = new Date();
				for (Cookie cookie : store.getCookies()) {
					// Expired cookies are skipped even while the store still holds them.
					if (!cookie.isExpired(now) && cookieSpec.match(cookie, origin)) {
						matching.add(cookie);
					}
				}
				if (!matching.isEmpty()) {
					for (Header header : cookieSpec.formatCookies(matching)) {
						connection.addRequestProperty(header.getName(), header.getValue());
					}
				}
			}
			try {
				connection.connect();
			} catch (ConnectException e) {
				// Rewrapped as httpclient exceptions, so callers can tell a refused or timed-out
				// connect from other IOExceptions.
				throw new HttpHostConnectException(e, new HttpHost(origin.getHost(), origin.getPort(), u.getProtocol()));
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException(e.getMessage());
			}
			int code = connection.getResponseCode();
			if (store != null) {
				keepCookies(connection.getHeaderFields(), origin, store);
			}
			// For 4xx and 5xx the body comes from the error stream, which may be null and then
			// gives "".
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
			// Example: 204 gives OK, while 302 and 404 give ERROR.
			return new HttpResponseData(code / 100 == 2 ? HttpResultType.OK : HttpResultType.ERROR, code, body);
		} finally {
			connection.disconnect();
		}
	}

	private void keepCookies(Map<String, List<String>> headers, CookieOrigin origin, CookieStore store) {
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			// Names compare case-insensitively, and the status line's null key simply fails the
			// test.
			if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
				continue;
			}
			for (String value : entry.getValue()) {
				try {
					for (Cookie cookie : cookieSpec.parse(new BasicHeader("Set-Cookie", value), origin)) {
						// validate rejects cookies this origin may not set. The catch sits outside
						// the inner loop, so a rejected cookie drops the rest of that header's
						// cookies but not other headers.
						cookieSpec.validate(cookie, origin);
						store.addCookie(cookie);
					}
				} catch (MalformedCookieException e) {
					// a cookie the spec rejects is not kept
				}
			}
		}
	}
}
