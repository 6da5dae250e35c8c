package com.welberex.sponsorpay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.sponsorpay.sdk.android.publisher.AsyncRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class Rewarder implements AsyncRequest.AsyncRequestResultListener
{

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
	 * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
	 * IPv6. Returns null when there is none or the interfaces cannot be listed.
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
	 * Joins user and device with '#', e.g. "u1" and "tab" give "u1#tab".
	 */
	public static String GetCurrencyConnectorKey( String strUserId, String strDevice )
	{
		return strUserId + '#' + strDevice;
	}

	/**
	 * Unix time in whole seconds, truncated: 1500 ms gives "1".
	 */
	public String GetTimestamp()
	{
		return String.valueOf( System.currentTimeMillis() / 1000 );
	}
	
	/**
	 * cancel(false) does not interrupt a running request, so onAsyncRequestComplete may still
	 * arrive afterwards. The field is cleared either way.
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

	public void onAsyncRequestComplete( AsyncRequest request )
	{
		// The pending timeout is removed first so it cannot cancel loading after this request has
		// already finished.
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
		
		// The branches are exclusive. A successful status wins, a thrown error counts as a request
		// error, and any other status counts as no offers. Every callback receives the raw
		// response body.
		if( request.hasSucessfulStatusCode() )
		{
			// A malformed body makes the parser throw RuntimeException out of this callback, and
			// no listener method is called.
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
