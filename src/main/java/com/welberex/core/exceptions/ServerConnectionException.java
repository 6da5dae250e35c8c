/*
 * GameManagerException subtype that always requires a cause, optionally with a message, so it
 * always wraps a lower-level failure.
 */
package com.welberex.core.exceptions;

public class ServerConnectionException extends GameManagerException
{
	private static final long serialVersionUID = -7119997937013013109L;

	public ServerConnectionException(Throwable throwable)
	{
		super(throwable);
	}

	public ServerConnectionException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
