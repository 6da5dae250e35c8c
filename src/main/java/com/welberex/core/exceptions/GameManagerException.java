/*
 * Checked base exception for the exceptions in this package; each constructor hands its message
 * and cause straight to Exception, so catching it covers all subtypes.
 */
package com.welberex.core.exceptions;

public class GameManagerException extends Exception
{
	private static final long serialVersionUID = 3466805076690345833L;

	public GameManagerException()
	{
		super();
	}

	public GameManagerException(String detailMessage)
	{
		super(detailMessage);
	}

	public GameManagerException(Throwable throwable)
	{
		super(throwable);
	}

	public GameManagerException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
