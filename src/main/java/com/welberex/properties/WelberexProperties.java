package com.welberex.properties;

import android.util.Log;

import com.pelrovia.zge.IOProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's Welberex properties: the file welberex.properties in the app's assets, read on first
 * use through IOProxy (whose context the main activity sets). A missing file holds no keys.
 */
public class WelberexProperties {

	private static final String FILE_NAME = "welberex.properties";
	private static Properties sProperties;

	/**
	 * Returns null for a key the file does not hold.
	 */
	public static synchronized String getProperty(String key) {
		if (sProperties == null) {
			Properties properties = new Properties();
			InputStream is = IOProxy.openFile(FILE_NAME);
			if (is != null) {
				try {
					properties.load(is);
					is.close();
				} catch (IOException e) {
					Log.e("WelberexProperties", "Can't read " + FILE_NAME + ": " + e);
				}
			}
			sProperties = properties;
		}
		return sProperties.getProperty(key);
	}
}
