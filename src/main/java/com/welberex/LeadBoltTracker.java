/*
 * Sends a conversion-tracking GET request built from two string resources, the device's first
 * non-loopback IPv4 address and its ANDROID_ID. It logs the URL with the key masked first. The
 * request goes through NativeCallsReciever.HttpGet on the calling thread, so TrackApp blocks until
 * that request ends. The response text is ignored.
 */
package com.welberex;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class LeadBoltTracker
{
	//You should have this key value in resources(values.xml) of your project
	private static String SECRET_KEY_VALUE_ID = "LeadBoltSecretKey";
	
	//You should have this id in resources(values.xml) of your project
	private static String TRACK_ID_VALUE_ID = "LeadBoltTrackID";
	
	public static void TrackApp(Context context)
	{
		String secretKey = SecretKey(context);
		// If no address is found, UserIpAddress returns null, and the concatenation puts the text
		// "null" into client_ip.
		String fullTracker = "http://ad.leadbolt.net/conv?track_id=" + TrackId(context) + "&key=" + secretKey + "&client_ip=" + UserIpAddress() + "&pf=2&dev_id=" +AndroidId(context);
		// the secret key is masked in the log
		Log.w("LeadBoltTracker","Request:" + fullTracker.replace("&key=" + secretKey, "&key=***"));
		NativeCallsReciever.HttpGet(fullTracker);
	}
	
	private static String AndroidId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private static String TrackId(Context context)
	{
		return ResValuesManager.getStringValue(context, TRACK_ID_VALUE_ID);
	}
	
	private static String SecretKey(Context context)
	{
		return ResValuesManager.getStringValue(context, SECRET_KEY_VALUE_ID);
	}
	
	/**
	 * Interfaces and their addresses are scanned in enumeration order, and the first IPv4 address
	 * that is not loopback is returned. The result is null when none exists or when listing the
	 * interfaces throws SocketException.
	 */
	private static String UserIpAddress()
	{
		String address = null;
		Enumeration<NetworkInterface> interfaces;
		try 
		{
			interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()) 
			{
				NetworkInterface ni = interfaces.nextElement();
				Enumeration<InetAddress> inetEnum = ni.getInetAddresses();
				while(inetEnum.hasMoreElements())
				{
					InetAddress ia = inetEnum.nextElement();
					if((!ia.isLoopbackAddress())&&(ia instanceof Inet4Address)) 
					{
						address = ia.getHostAddress();
						return address;
					}
				}
			}
		} 
		catch (SocketException e) 
		{
			e.printStackTrace();
		}
		return address;
	}
}
