/*
 * Reads a game's average rating from its public store page. It downloads the page with a fresh
 * HTTP client, strips the markup to plain text, finds the rating label and parses the number after
 * it. A missing label or number raises IOException.
 */
package com.welberex.moregames.utils;

import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class MarketRate {

	/** URL of google market application info */
	public static final String MARKET_APP_INFO = "https://market.android.com/details?id=";
	/** attribute of element witch contains app rate */
	public static final String ATTR_NAME = "average-rating-value";
	public static final String searchRatingcondition = "Average rating:";

	public static float getRate(String gameAPKID) throws IllegalStateException,
			IOException {
		HttpClient httpClient = new DefaultHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(MARKET_APP_INFO + gameAPKID);
		try {
			HttpResponse response = httpClient.execute(httpGet, localContext);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String str;
			String pageContent = "";
			while ((str = reader.readLine()) != null) {
				// The whole page is gathered into one string before searching, because the label
				// and the number can sit on any line.
				pageContent += str + "\n";
			}
			// Html.fromHtml drops the tags, so the label and its value become nearby text even
			// when markup separates them in the page.
			Spanned html = Html.fromHtml(pageContent);
			String rating = html.toString();

			StringBuilder sb = new StringBuilder(rating);
			int label = sb.indexOf(searchRatingcondition);
			// A page without the label raises IOException instead of returning a default rating.
			if (label < 0)
				throw new IOException("No rating on the page of " + gameAPKID);
			String tmp = sb
					.substring(label + searchRatingcondition.length());
			// The rating is the first number after the label, e.g. "4.3" in "  4.3 stars".
			Matcher number = Pattern.compile("\\d+(\\.\\d+)?").matcher(tmp);
			if (!number.find())
				throw new IOException("No rating after the label on the page of " + gameAPKID);

			// The pattern has no sign, so the parsed value is never negative; both 4 and 4.3 are
			// accepted.
			return Float.valueOf(number.group());
		} finally {
			// Closes the page's connection whether it was read or not.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
