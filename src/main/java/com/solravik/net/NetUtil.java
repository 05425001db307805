package com.solravik.net;

import com.solravik.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared HTTP helpers for the net classes. Every request is a GET whose reply is UTF-8 text.
 */
public class NetUtil {

	private static final String TAG = "NetUtil->";
	private static final int TIMEOUT = 15000;
	private static NetUtil instance = null;

	private NetUtil() {
	}

	public static synchronized NetUtil getInstance() {
		if (instance == null)
			instance = new NetUtil();
		return instance;
	}

	/**
	 * Reads the whole body of a connected HttpURLConnection as UTF-8. The bis argument is only a
	 * placeholder from the caller: the stream is opened here and closed here.
	 */
	public String getResult(BufferedInputStream bis, HttpURLConnection hc) throws IOException {
		bis = new BufferedInputStream(hc.getInputStream());
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = bis.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			bis.close();
		}
	}

	/**
	 * GETs url and returns the body on HTTP 200. Any other status or any exception gives null.
	 */
	public String doGet(String url) {
		HttpURLConnection hc = null;
		try {
			hc = (HttpURLConnection) new URL(url).openConnection();
			hc.setRequestMethod("GET");
			hc.setConnectTimeout(TIMEOUT);
			hc.setReadTimeout(TIMEOUT);
			int code = hc.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return getResult(null, hc);
			}
			Utility.log(TAG, "HTTP " + code + " " + url);
		} catch (Exception e) {
			Utility.log(TAG, e.toString() + " " + url);
		} finally {
			if (hc != null)
				hc.disconnect();
		}
		return null;
	}

	/**
	 * GETs url and parses the body as a JSON array; null when the request or the parse failed.
	 */
	public JSONArray getArray(String url) {
		String result = doGet(url);
		if (result == null)
			return null;
		try {
			return new JSONArray(result);
		} catch (JSONException e) {
			Utility.log(TAG, e.toString());
			return null;
		}
	}

	/**
	 * A query parameter value, URL-encoded as UTF-8. null is sent as an empty value.
	 */
	public static String encode(String value) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
