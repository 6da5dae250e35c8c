/*
 * A static bridge whose methods mostly forward to the activity held in sm_activity. A few methods
 * do their own work: two blocking HTTP GET helpers, building a map for statistics events, reading
 * the GCM registration id, and reading uptime. sm_activity is set by the first call to Instance,
 * and every forwarding method needs it to be non-null before it runs. Messages passed to
 * Logger.Debug here produce no output, because that method discards them.
 */
package com.welberex;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NativeCallsReciever
{
	private static String LOG_TAG = "NativeCallsReciever";

	/**
	 * Shared by all forwarding methods; any of them throws NullPointerException while it is unset.
	 */
	public static Test sm_activity;

	static NativeCallsReciever sm_instance = null;

	private NativeCallsReciever() {
	}

	/**
	 * Only the first call stores its activity. Later calls return the same instance and keep the
	 * first activity.
	 */
	public static NativeCallsReciever Instance(Test activity) {
		if (null == sm_instance) {
			sm_instance = new NativeCallsReciever();
			NativeCallsReciever.sm_activity = activity;
		}
		return sm_instance;
	}

	
	public static byte[] ConvertJpegToPng(byte[] input)
	{
		return sm_activity.ConertJPGtoPNG(input);
	}
	
	public static String GetUDID()
	{
		return new String (sm_activity.getUDID());
	}
	
	/**
	 * Returns the body bytes on status 200 and null on any other status. If any exception occurs,
	 * it returns an empty array, because reset discards any bytes already read. The timeouts are
	 * in milliseconds, and zero means no timeout.
	 */
	public static byte[] HttpDownload(String url, int connectionTimeout, int socketTimeout)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpClient client = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
			
			client = new DefaultHttpClient(httpParams);
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();
			Log.d(LOG_TAG, "Status code = " + statusCode);
			if (HttpStatus.SC_OK == statusCode) {
				InputStream content = new BufferedInputStream(response.getEntity().getContent());
				// The body is copied in 128-byte chunks until read returns -1; a 300-byte body is
				// read as 128, 128 and 44.
				byte[] buffer = new byte[128];
				int sz = 0;
				for (; ;) {
					sz = content.read(buffer);
					if (-1 == sz)
						break;
					out.write(buffer, 0, sz);
				}
				content.close();
			} else {
				// The finally block still runs before this null is returned, so the connection is
				// closed.
				return null; 
			}

		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "HttpDownload ClientProtocolException: " + e);
			e.printStackTrace();
			out.reset();
		} catch (ConnectTimeoutException e) {
			Log.e(LOG_TAG, "HttpDownload ConnectTimeoutException: " + e);
			e.printStackTrace();
			out.reset();
		} catch (SocketTimeoutException e) {
			Log.e(LOG_TAG, "HttpDownload SocketTimeoutException: " + e);
			e.printStackTrace();
			out.reset();
		} catch (IOException e) {
			Log.e(LOG_TAG, "HttpDownload IOException: " + e);
			e.printStackTrace();
			out.reset();
		} catch (Throwable t) {
			Log.e(LOG_TAG, "HttpDownload Throwable: " + t);
			t.printStackTrace();
			out.reset();
		} finally {
			// Closes the connection whatever the status or error.
			if (client != null)
				client.getConnectionManager().shutdown();
		}

		return out.toByteArray();
	}
	
	/**
	 * Follows redirects and returns the body as text whatever the status code. It returns "" when
	 * the request or the read fails. The body is decoded with the platform default charset, since
	 * InputStreamReader is given none.
	 */
	public static String HttpGet(String url)
	{
		String content = "";
		Logger.Debug(LOG_TAG, "HttpGet(" + url + ")");
		// The value 999 stays only when no status line was read, and it appears only in the debug
		// message.
		int statusCode = 999;
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			
			HttpClientParams.setRedirecting( client.getParams(), true);
			
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);

			statusCode = response.getStatusLine().getStatusCode();

				BufferedReader breader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				char[] cbuffer = new char[128];
				String tempContent = "";
				int sz = 0;
				for (; ;) {
					sz = breader.read(cbuffer);
					if (-1 == sz)
						break;
					tempContent += new String(cbuffer, 0, sz);
				}
				breader.close();
				// content is assigned only after the whole body has been read, so a failure
				// partway through returns "" rather than partial text.
				content = tempContent;

		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "HttpGet ClientProtocolException: " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "HttpGet IOException: " + e);
			e.printStackTrace();
		} catch (Throwable t) {
			Log.e(LOG_TAG, "HttpGet Throwable: " + t);
			t.printStackTrace();
		} finally {
			if (client != null)
				client.getConnectionManager().shutdown();
		}

		Logger.Debug(LOG_TAG, "HttpGet Status code = " + statusCode + ", returns: \"" + content + "\"");

		return content;
	}
	
	public static String GetAppVersion()
	{
		return sm_activity.GetAppVersion();
	}
	
	public static String GetAppVersionCode()
	{
		return sm_activity.GetAppVersionCode();
	}
	
    public static String GetDeviceUpdatableResourcesFolder() {
    	return sm_activity.GetDeviceUpdatableResourcesFolder();
    }
    
    public static String GetGivenBalanceGroupId() {
    	return sm_activity.GetGivenBalanceGroupId();
    }

    public static Object GetAssetsFileDescriptorData(String path) {
    	return sm_activity.GetAssetsFileDescriptorData(path);
    }

    public static String GetRemoteUpdatableResourcesFolder() {
    	return sm_activity.GetRemoteUpdatableResourcesFolder();
    }
    
    public static String GetWelberexServicesPath() {
    	return sm_activity.GetWelberexServicesPath();
    }
    
    public static String GetWelberexServicesProtocolVersion() {
		return sm_activity.GetWelberexServicesProtocolVersion();
    }
    
    public static String GetProfileStorePath() {
    	return sm_activity.GetProfileStorePath();
    }

    public static void SetStatisticsDetails(String details) {
    	sm_activity.SetStatisticsDetails(details);
    }	 
    
    public static void SetFlurryAPIKey(String apiAccessCode, String apiKey)
    {
    	sm_activity.SetFlurryAPIKey(apiAccessCode, apiKey);
    }
    
    public static void ToastShow(String msg, float duration, int verticalOffset) {
    	sm_activity.ToastNotification(msg, duration, verticalOffset);
    }

    public static void ToastHide() {
    	sm_activity.ToastHide();
    }    
    
    public static void InitOfflineNotifications(int forHowMuch, String message, String sound)
    {
    	sm_activity.InitOfflineNotifications(forHowMuch, message, sound);
    }
    
    public static boolean isOnline() {
    	return sm_activity.isOnline();
    }
    
    public static boolean HasExpansionPatch()
    {
    	return sm_activity.HasExpansionPatch();
    }
    
    /**
     * Pairs keys[i] with values[i]. values needs at least keys.length entries or an
     * ArrayIndexOutOfBoundsException is thrown, and a repeated key keeps its last value. For
     * example, keys {"a","b"} with values {"1","2"} gives {a=1, b=2}.
     */
    public static void SendFlurryEvent(String eventName, String[] keys, String[] values, boolean timed)
    {
    	Map<String, String> map = new HashMap<String,String>();
    	for(int i = 0; i < keys.length; i++)
    	{
    		map.put(keys[i], values[i]);
    	}
    	sm_activity.SendStatisticsEvent(eventName, map, timed);
    }
    
    public static void EndFlurryTimedEvent(String eventName)
    {
    	sm_activity.EndFlurryTimedEvent(eventName);
    }
    
    public static String GetPushWooshRegistrationId()
    {
    	String id = "";
    	try
    	{
    		id = GCMRegistrar.getRegistrationId(sm_activity);
    	}
    	catch (Throwable e)
    	{
    		id = "";
    		Log.e(LOG_TAG, "Failed to get Pushwoosh registration id: " + e);
    	}
    	
    	// Together with the catch above, this means callers always get a non-null string, with ""
    	// standing for failure or no id.
    	if (null == id)
    		id = "";
    	
    	Logger.Debug(LOG_TAG, "Returning pushwoosh registration id: " + id);
    	
    	return id;
    }
    
    public static void ShowBrowser(String url)
    {
    	sm_activity.ShowBrowser(url);
    }
    
    public static void EnableInAppPurchases()
    {
    	sm_activity.EnableInAppPurchases();
    }
    
    public static String GoogleUsername()
    {
    	return sm_activity.GoogleUsername();
    }
    
    public static String MarketURL()
    {
    	return sm_activity.MarketURL();
    }
    
    public static String CountryIsoCode()
    {
    	return sm_activity.CountryIsoCode();
    }
    
    public static String KontagentSenderId()
    {
    	return sm_activity.KontagentSenderId();
    }

    public static String MarketReferrer()
    {
    	return sm_activity.MarketReferrer();
    }

    public static String ActualLanguage()
    {
    	return sm_activity.ActualLanguage();
    }
 
    public static int ActualUpTime()
    {
    	// elapsedRealtime counts milliseconds since boot, including sleep. The int cast keeps the
    	// low 32 bits, so after 2^31 ms, about 24.8 days, the result turns negative.
    	return (int)SystemClock.elapsedRealtime();
    }
    
    public static boolean UseLocalDownloadableResources()
    {
    	return sm_activity.UseLocalDownloadableResources();
    }
    
	public static boolean IsWifiConnected()
	{
		return  sm_activity.IsWifiConnected();
	}
	
	public static String[] DownloadManagerProperties()
	{
		return sm_activity.DownloadManagerProperties();
	}
	
	public static void ShowProgressView(float msg)
	{
		// The value goes only to Logger.Debug, so nothing reaches the activity.
		Logger.Debug(LOG_TAG, "qqq: ncr, ShowProgressView, " + msg + " begin ");
	}
}
