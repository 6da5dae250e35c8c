/*
 * GameManagerException subtype with only no-argument and message constructors, so it never carries
 * a cause.
 */
package com.welberex.core.exceptions;

public class NoDatabase extends GameManagerException
{
	private static final long serialVersionUID = -66508858616107273L;

	public NoDatabase()
	{
		super();
	}

	public NoDatabase(String detailMessage)
	{
		super(detailMessage);
	}
}
