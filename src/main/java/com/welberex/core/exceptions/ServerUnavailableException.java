/*
 * Wraps the given cause under a fixed message text; callers cannot supply their own message.
 */
package com.welberex.core.exceptions;

public class ServerUnavailableException extends GameManagerException
{
	private static final long serialVersionUID = -3145718573906066728L;

	public ServerUnavailableException(Throwable throwable)
	{
		super("Sam Example: ConnectionSettings.ExceptionServerUnavailable", throwable);
	}
}
