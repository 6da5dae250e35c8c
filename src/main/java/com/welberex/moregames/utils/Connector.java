/*
 * Sends form-encoded POST requests through one shared HTTP client and returns the raw response
 * body. getInstance creates the process-wide instance on first use, produceNewInstance replaces
 * it, and makeInstanceNull clears it. closeConnection shuts the client's connection manager, so a
 * new instance is needed for further requests. A request checks the active network first, then
 * encodes the non-null map values as UTF-8 form fields and wraps any failure in
 * ServerUnavailableException.
 */
package com.welberex.moregames.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.welberex.core.exceptions.NoNetworkConnectionException;
import com.welberex.core.exceptions.ServerUnavailableException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Connector {
	private Context mContext;
	private static final String TAG = "Welberex more games: Connector";
	private DefaultHttpClient mHttpClient;
	/**
	 * The shared instance keeps the Context from its first creation, so later getInstance calls
	 * with another Context still reuse the first one.
	 */
	private static Connector instance;

	private Connector(Context ctx) {
		mContext = ctx;
		mHttpClient = new DefaultHttpClient();
		final HttpParams params = mHttpClient.getParams();
		// Both limits are 5000 ms, so connecting and waiting for data each give up after five
		// seconds.
		HttpConnectionParams.setConnectionTimeout(params,
				5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		// Turns off the Expect: 100-continue handshake, so POST bodies are sent at once instead of
		// after an interim server reply.
		mHttpClient.getParams().setParameter("http.protocol.expect-continue",
				false);
	}
	
	public static synchronized  Connector getInstance(Context ctx) {
		if(instance == null) {
			instance = new Connector(ctx);
		}
		return instance;
	}

	public static Connector produceNewInstance(Context ctx) {
		Log.d(TAG, "instance = new Connector(context);");
		// Replaces the shared instance even if one exists, and does not shut down the old client.
		instance = new Connector(ctx);
		return instance;
	}

	public static void makeInstanceNull() {
		Log.d(TAG, "instance = null;");
		instance = null;
	}

	public void closeConnection() {
		Log.d(TAG, "shutdown connection");
		if (mHttpClient != null && mHttpClient.getConnectionManager() != null) {
			mHttpClient.getConnectionManager().shutdown();
		}
	}

	public boolean checkNetworkStatus() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only CONNECTED counts: a network that is still connecting, or no active network (null),
		// gives false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				result = true;
			}
		}
		return result;
	}

	private boolean isNetworkAvailable() throws NoNetworkConnectionException {
		if (checkNetworkStatus()) {
			return true;
		} else {
			throw new NoNetworkConnectionException();
		}
	}

	public synchronized InputStream getResourcesFromResponse(String serverUrl,
			Map<String, String> params) throws ServerUnavailableException,
			NoNetworkConnectionException {
		InputStream in = null;
		Log.i(TAG, "Request to server - " + serverUrl);
		// Throws NoNetworkConnectionException before any HTTP work when checkNetworkStatus is
		// false; the true result is not used.
		isNetworkAvailable();
		HttpPost post = new HttpPost(serverUrl);
		List<NameValuePair> list;
		list = prepareParameters(params);

		try {
			post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			// The status code is not examined: the body of any response is returned, and the
			// caller must read and close the stream. The method is synchronized, so requests on
			// one Connector run one at a time.
			HttpResponse response = mHttpClient.execute(post);
			Log.i(TAG, "Request to server - " + serverUrl + " ended");
			in = response.getEntity().getContent();
		} catch (Exception e) {
			Log.e(TAG, "Exeption during request execution", e);
			// Encoding, connection, timeout and I/O errors are all wrapped, so callers see only
			// ServerUnavailableException.
			throw new ServerUnavailableException(e);
		}

		return in;
	}

	/**
	 * Null values are skipped with a warning, so {lang=en, ver=null} gives the single pair
	 * lang=en. The map itself must not be null.
	 */
	public List<NameValuePair> prepareParameters(Map<String, String> parameters) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		Set<Entry<String, String>> set = parameters.entrySet();
		for (Map.Entry<String, String> pairs : set) {
			if (pairs.getValue() != null) {
				list.add(new BasicNameValuePair(pairs.getKey().toString(),
						pairs.getValue().toString()));
				Log.i(TAG, pairs.getKey().toString() + "="
						+ pairs.getValue().toString() + ";");
			} else {
				Log.w(TAG, pairs.getKey().toString() + " is null");
			}
		}
		return list;
	}

}
