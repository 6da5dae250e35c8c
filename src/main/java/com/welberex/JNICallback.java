/*
 * Keeps a native pointer and passes it, together with a Bundle, to the static native Invoke.
 */
package com.welberex;

import android.os.Bundle;

public class JNICallback 
{
	private long native_pointer;
	public JNICallback(long p)
	{
		native_pointer = p;
	}
	public void InvokeMe(Bundle b)
	{
		Invoke(native_pointer,b);
	}
	public native static void Invoke(long this_pointer, Bundle b);
}
