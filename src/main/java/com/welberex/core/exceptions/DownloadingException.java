/*
 * Checked GameManagerException subtype with the four usual constructors, each passing message and
 * cause through unchanged, so callers can catch it by type.
 */
package com.welberex.core.exceptions;

public class DownloadingException extends GameManagerException
{
	private static final long serialVersionUID = -2851847183960721007L;

	public DownloadingException()
	{
		super();
	}

	public DownloadingException(String detailMessage)
	{
		super(detailMessage);
	}

	public DownloadingException(Throwable throwable)
	{
		super(throwable);
	}

	public DownloadingException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
