/*
 * GameManagerException subtype whose no-argument constructor supplies a fixed message text rather
 * than leaving the message null.
 */
package com.welberex.core.exceptions;

public class NoNetworkConnectionException extends GameManagerException
{
	private static final long serialVersionUID = 7218446084107743962L;

	public NoNetworkConnectionException(String detailMessage)
	{
		super(detailMessage);
	}

	public NoNetworkConnectionException() {
		super("Sam Example: ConnectionSettings.ExceptionNoNetwork");
	}
}
