/*
 * Requests offers over HTTP for one user and app and hands the parsed result to a
 * LoadingStatusListener. startLoading cancels any tracked request, builds a sorted, signed query,
 * and starts an AsyncRequest with this object as its callback. It also schedules a main-thread
 * timeout that cancels the request. onAsyncRequestComplete removes that timeout, parses the XML
 * body on success and calls one of three listener methods. The constructor only stores its values;
 * they are read when startLoading builds the query.
 */
package com.welberex.sponsorpay;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sponsorpay.sdk.android.publisher.AsyncRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Rewarder implements AsyncRequest.AsyncRequestResultListener
{

	/**
	 * Each method receives the raw response body of the completed request.
	 */
	public static interface LoadingStatusListener
	{
		public void onOffersRecieved(String strOfferUrl,
									 List<Offer> offers);

		public void onOffersRequestError(String strOfferUrl);
		public void onNoOffersAvailable(String strOfferUrl);
	}

	public Rewarder( Context context,
					 String strUserId,
					 String strOverrideAppId,
					 HashMap<String, String> customParams,
					 String strSecretKey,
					 LoadingStatusListener loadingStatusListener )
	{
		m_context = context;
		mLoadingStatusListener = loadingStatusListener;
		
		mUserId = strUserId;
		mOverrideAppId = strOverrideAppId;
		mCustomParams = customParams;
		mSecretKey = strSecretKey;
	}

	/**
	 * Walks the network interfaces and returns the host address of the first non-loopback address
	 * found, which may be IPv4 or IPv6. Returns null when there is none or enumeration fails;
	 * startLoading then leaves the ip parameter out.
	 */
	public String getLocalIpAddress()
	{
		try
		{
			for( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface intf = en.nextElement();
				for( Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if( !inetAddress.isLoopbackAddress() )
					{
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch( SocketException ex )
		{
			Log.e( this.getClass().getSimpleName(), ex.toString() );
		}

		return null;
	}
	
	/**
	 * Joins the two ids with '#', so user "u1" on device "dev" gives "u1#dev".
	 */
	public static String GetCurrencyConnectorKey( String strUserId, String strDevice )
	{
		return strUserId + '#' + strDevice;
	}

	/**
	 * Whole seconds since the epoch: 1500 ms gives "1", because long division truncates.
	 */
	public String GetTimestamp()
	{
		return String.valueOf( System.currentTimeMillis() / 1000 );
	}
	
	/**
	 * Cancels without interrupting a running request, and drops the reference even when the
	 * request had already finished or been cancelled.
	 */
	private void cancelLoading()
	{
		if( mAsyncRequest != null
			&& mAsyncRequest.isCancelled() == false )
		{
			mAsyncRequest.cancel( false );
		}
		
		mAsyncRequest = null;
	}

	/**
	 * Builds the offers request from the app id, user id, device ip, timestamp and custom
	 * parameters, signed by a SHA-1 hash of the sorted parameters and the secret key, and starts
	 * it with this as the listener. An unfinished request is cancelled after LOADING_TIMEOUT_MS.
	 * Returns false when the request could not be started.
	 */
	public boolean startLoading()
	{
		cancelLoading();
		// A TreeMap keeps keys sorted, so the query and the signed text list parameters
		// alphabetically, with appid, ip, timestamp and uid placed among the custom keys.
		TreeMap<String, String> params = new TreeMap<String, String>();
		if( mCustomParams != null )
		{
			params.putAll( mCustomParams );
		}
		// Put after the custom parameters, so a custom entry under any of these four keys is
		// overwritten.
		params.put( "appid", mOverrideAppId );
		params.put( "uid", mUserId );
		params.put( "ip", getLocalIpAddress() );
		params.put( "timestamp", GetTimestamp() );
		StringBuilder query = new StringBuilder();
		for( Map.Entry<String, String> param : params.entrySet() )
		{
			// Null values, such as a missing IP address, are left out of both the query and the
			// signature. Values are URI-encoded; keys are not.
			if( param.getValue() != null )
			{
				query.append( query.length() == 0 ? "" : "&" ).append( param.getKey() ).append( '=' ).append( Uri.encode( param.getValue() ) );
			}
		}
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance( "SHA-1" );
			StringBuilder hash = new StringBuilder();
			// The digest covers the query so far plus "&" and the secret key, e.g.
			// "appid=7&timestamp=100&uid=u&" followed by the key. Each of the 20 SHA-1 bytes
			// becomes two lowercase hex digits, giving a 40-character hashkey.
			for( byte b : sha1.digest( ( query + "&" + mSecretKey ).getBytes( "UTF-8" ) ) )
			{
				hash.append( String.format( "%02x", b ) );
			}
			query.append( "&hashkey=" ).append( hash );
		}
		catch( Exception e )
		{
			Log.e( this.getClass().getSimpleName(), "Can't sign the offers request: " + e );
			return false;
		}

		mAsyncRequest = new AsyncRequest( mBaseUrl + query, this );
		// Bound to the main looper, so the timeout runs cancelLoading on the main thread whichever
		// thread called startLoading.
		mHandler = new Handler( Looper.getMainLooper() );
		mCancelLoadingOnTimeOut = new Runnable()
		{
			public void run()
			{
				cancelLoading();
			}
		};
		// Posted before execute so the timeout covers the whole request; a request still tracked
		// after 10 seconds is cancelled.
		mHandler.postDelayed( mCancelLoadingOnTimeOut, LOADING_TIMEOUT_MS );
		mAsyncRequest.execute();
		return true;
	}

	private static final long LOADING_TIMEOUT_MS = 10000;

	/**
	 * Removing the pending timeout first stops it from firing after this result has been handled.
	 */
	public void onAsyncRequestComplete( AsyncRequest request )
	{
		if( mCancelLoadingOnTimeOut != null
			&& mHandler != null )
		{
			mHandler.removeCallbacks( mCancelLoadingOnTimeOut );
		}
		
		Log.v( this.getClass().getSimpleName(),
			   "xxx: request completed with status code: " + request.getHttpStatusCode() +
			   	", status: " + request.getStatus() +
			   	", did trigger exception: " + request.didRequestThrowError() );

		Log.d( this.getClass().getSimpleName(),
			   "xxx: " + request.getResponseBody() );

		String responseBody = request.getResponseBody();
		
		// A successful status takes precedence. A request that threw maps to onOffersRequestError,
		// and any other unsuccessful status maps to onNoOffersAvailable.
		if( request.hasSucessfulStatusCode() )
		{
			// Parsing runs before the null-listener check, and a malformed body makes the parser
			// throw a RuntimeException out of this callback.
			List<Offer> offers = ReadXml( responseBody );
			if( null != mLoadingStatusListener )
			{
				mLoadingStatusListener.onOffersRecieved( request.getResponseBody(), offers );
			}
		}
		else if( request.didRequestThrowError() )
		{
			if( null != mLoadingStatusListener )
			{
				mLoadingStatusListener.onOffersRequestError( request.getResponseBody() );
			}
		}
		else
		{
			if( null != mLoadingStatusListener )
			{
				mLoadingStatusListener.onNoOffersAvailable( request.getResponseBody() );
			}
		}
	}
	
	private List<Offer> ReadXml( String data )
	{
		SaxOffersParser parser = new SaxOffersParser( data );
		return parser.parse();
	}
	
	private Context m_context = null; 
	private AsyncRequest mAsyncRequest;
	
	private String mUserId = null;
	private String mOverrideAppId = null;
	private HashMap<String, String> mCustomParams = null;
	private String mSecretKey = null;
	

	private static final String mBaseUrl =
		"http://api.sponsorpay.com/feed/v1/offers.xml?";

private LoadingStatusListener mLoadingStatusListener;
private Runnable mCancelLoadingOnTimeOut;
private Handler mHandler;
	
}
