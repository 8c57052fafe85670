/*
 * get and post build the URL from the base URL setting, then send runs the request on a Bolts
 * background thread. Each request carries the cookies of this client's CookieManager, and each
 * response's cookies are stored back, so a login's session cookies ride along on later calls. The
 * listener is called on that background thread. setActivity must come before any request, because
 * the base URL is read through a PreferenceStore built from that activity.
 */
package com.library.socialaccounts.services.bonzo;

import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.purchase.PreferenceStore;
import com.library.socialaccounts.services.JsonResponseListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * HTTP client of the private API. Requests run in the background and answer the listener there:
 * a JSON answer with a 2xx status goes to onSuccess, a JSON error body to onFailureWithResponse,
 * anything else to onFailure. Cookies are kept in its own store. The base URL is a setting.
 */
public class InstagramApi {
	public static String API_URL_KEY = "kServiceInstagramPrivateAPIURL";

	private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private final String guid = UUID.randomUUID().toString();
	private final String uuid = UUID.randomUUID().toString();
	private BaseActivity activity;
	/** Bumped by reset, so the answers of requests sent before it are dropped. */
	private volatile int generation = 0;

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	public String getCsrfToken() {
		// Scans every stored cookie whatever its URI and returns the first named csrftoken, or
		// null before any answer has set one.
		for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
			if (cookie.getName().equals("csrftoken")) {
				return cookie.getValue();
			}
		}
		return null;
	}

	public String getGuid() {
		return guid;
	}

	public String getUuid() {
		return uuid;
	}

	public void reset() {
		generation++;
	}

	protected String getBaseUrl() {
		return setting(API_URL_KEY, "https://i.instagram.com/api/v1/");
	}

	protected String setting(String key, String defaultValue) {
		String value = new PreferenceStore(activity).getSetting(key);
		return value != null ? value : defaultValue;
	}

	public void get(String path, Map<String, String> params, JsonResponseListener listener) {
		String query = encode(params);
		// With no non-null params the query is empty and no '?' is added; the path is appended as
		// is, so with the default base, which ends in '/', paths take no leading slash.
		send("GET", getBaseUrl() + path + (query.isEmpty() ? "" : "?" + query), null, listener);
	}

	public void post(String path, Map<String, String> params, JsonResponseListener listener) {
		// An empty or null map still yields a body, the empty string, so the POST is sent with the
		// form content type and zero bytes.
		send("POST", getBaseUrl() + path, encode(params), listener);
	}

	private void send(final String method, final String url, final String body, final JsonResponseListener listener) {
		// Captured on the calling thread and compared once the request is done, so an answer is
		// dropped when reset ran while it was in flight.
		final int sentIn = generation;
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				int status = 0;
				String text;
				try {
					URI uri = URI.create(url);
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					// Asks the cookie store for the Cookie header matching this URI and copies
					// each value onto the request.
					for (Map.Entry<String, List<String>> header : cookieManager.get(uri, new HashMap<String, List<String>>()).entrySet()) {
						for (String value : header.getValue()) {
							connection.addRequestProperty(header.getKey(), value);
						}
					}
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					status = connection.getResponseCode();
					// Stored before the body is read, so cookies set by an error answer are kept
					// too.
					cookieManager.put(uri, connection.getHeaderFields());
					// From 400 up the body is on the error stream, which may be null; read turns
					// that into an empty string.
					text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
				} catch (final IOException e) {
					// Status stays 0 when the failure comes before a response code, e.g. a refused
					// connection.
					if (sentIn == generation) {
						listener.onFailure(status, e.getMessage(), e);
					}
					return null;
				}
				if (sentIn != generation) {
					return null;
				}
				JSONObject json = null;
				try {
					json = new JSONObject(text);
				} catch (Exception e) {
					// not a JSON answer
				}
				// Example: 200 with a JSON object goes to onSuccess; 400 with a JSON object goes
				// to onFailureWithResponse; an HTML page or an empty body at any status goes to
				// onFailure with the raw text.
				if (json != null && status >= 200 && status < 300) {
					listener.onSuccess(status, json);
				} else if (json != null) {
					listener.onFailureWithResponse(status, json, new IOException(errorMessage(json, status)));
				} else {
					listener.onFailure(status, text, new IOException("HTTP " + status));
				}
				return null;
			}
		});
	}

	/** The server's own message where the body has one: message, meta.error_message or error_message. */
	private static String errorMessage(JSONObject json, int status) {
		JSONObject meta = json.optJSONObject("meta");
		// Preference: top-level message; else, when meta exists, its error_message; else the
		// top-level error_message. So {"meta":{"error_message":"x"}} gives "x", and a body with
		// none of these gives "HTTP 400" for status 400.
		String message = json.optString("message", meta != null ? meta.optString("error_message", null) : json.optString("error_message", null));
		return message != null ? message : "HTTP " + status;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The whole body is decoded at once, so multi-byte characters split across 8 KB chunks
		// stay intact.
		return out.toString("UTF-8");
	}

	private static String encode(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getValue() == null) {
					continue;
				}
				try {
					// Pairs follow the map's iteration order, and null values are left out;
					// URLEncoder turns a space into '+', so q with value "a b" becomes q=a+b.
					text.append(text.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return text.toString();
	}
}
