/*
 * Stand-in for SponsorPay's asynchronous request (an ad service SDK that no registry serves): a
 * working HTTP GET in the background that keeps the status code, the body and whether it threw,
 * and tells its listener on the main thread.
 */
package com.sponsorpay.sdk.android.publisher;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncRequest extends AsyncTask<Void, Void, Void> {

	public interface AsyncRequestResultListener {
		void onAsyncRequestComplete(AsyncRequest request);
	}

	private final String mUrl;
	private final AsyncRequestResultListener mListener;
	private int mStatusCode = 0;
	private String mBody = null;
	private boolean mThrew = false;

	public AsyncRequest(String url, AsyncRequestResultListener listener) {
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			mStatusCode = connection.getResponseCode();
			InputStream in = mStatusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			mBody = body.toString("UTF-8");
			connection.disconnect();
		} catch (Exception e) {
			mThrew = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mListener.onAsyncRequestComplete(this);
	}

	public int getHttpStatusCode() {
		return mStatusCode;
	}

	public String getResponseBody() {
		return mBody;
	}

	public boolean didRequestThrowError() {
		return mThrew;
	}

	public boolean hasSucessfulStatusCode() {
		return mStatusCode >= 200 && mStatusCode < 300;
	}
}
