/*
 * Checked GameManagerException subtype with all four message and cause constructors, each
 * delegating unchanged, so handlers can recognise this condition by type alone.
 */
package com.welberex.core.exceptions;

public class SDCardConnectionException extends GameManagerException
{
	private static final long serialVersionUID = 2794588494687601043L;

	public SDCardConnectionException()
	{
		super();
	}

	public SDCardConnectionException(String detailMessage)
	{
		super(detailMessage);
	}

	public SDCardConnectionException(Throwable throwable)
	{
		super(throwable);
	}

	public SDCardConnectionException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
