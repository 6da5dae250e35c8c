/*
 * Fetches this device's install timestamps from a rewards web service and passes each one to a
 * GameView through nativeOnReward, then signals completion with nativeOnRewardComplete. The
 * blocking HTTP work runs on new threads that hold the view's monitor. flurryTime holds the server
 * clock from a response's Date header and is shared by both request paths. Once it is nonzero,
 * RequestFlurryTimeInThread does nothing, and RequestRewards reads it only when both it and
 * lastInstallTime are zero. The XML body is read by the inner SAX handler, which collects the text
 * of installTimestamp elements.
 */
package com.welberex;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FlurryRewardAPI
{
	private Context context;
	private String apiAccessCode;
	private String apiKey;
	/**
	 * Server time in epoch milliseconds, where 0 means it is not known yet; getFlurryTime also
	 * returns 0 on any failure.
	 */
	private long flurryTime;
	private SimpleDateFormat dateFormat;
	private final String LOG_TAG = "FlurryRewardAPI";
	
	public FlurryRewardAPI(Context context, String apiAccessCode, String apiKey)
	{
		// Matches the HTTP Date header form, for example "Thu, 01 Jan 1970 00:00:10 GMT".
		// Locale.ENGLISH lets day and month names parse on a device in any locale.
		dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ" , Locale.ENGLISH);
		this.context = context;
		this.apiAccessCode = apiAccessCode;
		this.apiKey = apiKey;
		this.flurryTime = 0L;
	}
	
	public void RequestRewardsInThread(final GameView view, final long lastInstallTime)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				// Holding the view's lock keeps these callbacks from interleaving with
				// RequestFlurryTimeInThread or any other code that synchronizes on the same view.
				synchronized (view) 
				{
					RequestRewards(view, lastInstallTime);
				}
			}
		};
		thread.start();
	}
	
	/**
	 *  Takes the Flurry server time from the Date header of a Flurry response.
	 * */
	public void RequestFlurryTimeInThread(final GameView view)
	{
		// The check runs on the calling thread before the worker starts, so two calls made before
		// a time arrives each start their own request.
		if (flurryTime != 0L)
			return;
		
		Thread thread = new Thread()
		{
			public void run() 
			{
				synchronized (view)
				{
					// Passing null makes getFlurryTime send its own request. On failure, 0 is
					// still reported to the view, and flurryTime stays 0 so a later call tries
					// again.
					flurryTime = getFlurryTime(null);
					view.nativeOnReward(flurryTime);
				}
			}
		};
		thread.start();
	}
	
	private HttpGet getFlurryRequest()
	{
		String request = "https://api.flurry.com/rewards/Installs?apiAccessCode=" + apiAccessCode + "&apiKey=" + apiKey + "&UDID=" + getUdId() + "&phoneIdPrefix=AND";
		HttpGet httpRequest = new HttpGet(request);
		httpRequest.addHeader("Accept", "application/xml");
		
		return httpRequest;
	}
	
	/**
	 * Given a response, it reads only the headers and leaves the entity unread for the caller. It
	 * takes the first non-null Date header. If there is none, date stays null, the parse throws,
	 * and the catch returns 0.
	 */
	private long getFlurryTime(HttpResponse httpResponse)
	{
		String date = null;
		HttpClient httpclient = null;
		try
		{
			if (httpResponse == null)
			{
				httpclient = new DefaultHttpClient();
				HttpGet httpRequest = getFlurryRequest();
				httpResponse = httpclient.execute(httpRequest);
			}
			
			HeaderIterator headers = httpResponse.headerIterator("Date");
			Header h;
			while (headers.hasNext())
			{
				h = headers.nextHeader();
				if (h != null)
				{
					date = h.getValue();
					break;
				}
			}
			// For example, "Thu, 01 Jan 1970 00:00:10 GMT" parses to 10000.
			Date fDate = dateFormat.parse(date);
			return fDate.getTime();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0L;
		}
		finally
		{
			// Only the own request's connection is closed; a given response is still to be read.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
	}
	
	//should be called in separate thread
	public void RequestRewards(GameView view, long lastInstallTime)
	{
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpRequest = getFlurryRequest();
		Log.d(LOG_TAG, httpRequest.getRequestLine().toString());
		try 
		{
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// This reuses the Date header of the rewards response itself, so no second request is
			// needed.
			if (lastInstallTime == 0L && flurryTime == 0L)
				flurryTime = getFlurryTime(httpResponse);
			Log.d(LOG_TAG, httpResponse.getStatusLine().toString());
			
			FlurryResponseHandler fResponse = new FlurryResponseHandler();
			try 
			{
				Xml.parse(httpResponse.getEntity().getContent(), Xml.Encoding.UTF_8, fResponse);
				ArrayList<Long> installs = fResponse.getInstallsTimeStamps();			
				Collections.sort(installs);
				
				// Every parsed timestamp is reported, with none filtered by lastInstallTime. With
				// lastInstallTime 0 and installs [300, 100], the view gets flurryTime, then 100,
				// then 300.
				if (lastInstallTime == 0L)
					view.nativeOnReward(flurryTime);
				
				for (Long i : installs)
				{
					Log.d(LOG_TAG, "<-----------Install time stamp--------------->: " + i);
					view.nativeOnReward(i);
				}
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
			} 
			catch (SAXException e) 
			{
				e.printStackTrace();
			}
		} 
		catch (ClientProtocolException e) 
		{
			Log.e(LOG_TAG, "Http request error");
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			Log.e(LOG_TAG, "Http request error");
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and after every caught failure, so the view always learns the
			// request ended. The connection is closed first.
			httpclient.getConnectionManager().shutdown();
			view.nativeOnRewardComplete();
		}
	}
	private String getUdId()
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * SAX may deliver an element's text in several characters() calls, so the text is collected
	 * until endElement. A non-null tagContent marks being inside an installTimestamp element.
	 */
	private class FlurryResponseHandler extends DefaultHandler
	{
		private ArrayList<Long> installTimeStamps;
		private String tagContent;
		private final String TAG_NAME_INSTALL = "installTimestamp";
		
		FlurryResponseHandler()
		{
			installTimeStamps = new ArrayList<Long>();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (localName.equalsIgnoreCase(TAG_NAME_INSTALL))
				tagContent = new String();
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (tagContent != null)
				tagContent += String.copyValueOf(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
		{
			if (localName.equalsIgnoreCase(TAG_NAME_INSTALL))
			{
				// "<installTimestamp>1500</installTimestamp>" adds 1500. Long.parseLong does not
				// trim, so the text must be bare digits.
				installTimeStamps.add(Long.parseLong(tagContent));
				tagContent = null;
			}
		}
		
		public ArrayList<Long> getInstallsTimeStamps()
		{
			return installTimeStamps;
		}
	}
}
