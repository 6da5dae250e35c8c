/*
 * Debug ignores both arguments and always returns 0, so nothing is written.
 */
package com.welberex;

public class Logger
{
	public static int Debug(String tag, String msg)
	{
		return 0;
	}
};
