/*
 * Holds a failure message, built either from a String.format pattern or from text plus the
 * Throwable behind it. toString adds the cause's own message after a colon.
 */
package com.velrario.gtuploader;

/**
 * One subdataset failure, kept until all subdatasets have been attempted.
 */
final class ErrorMessage
{

	private final String message;

	private final Throwable cause;

	public ErrorMessage( final String messagePattern, final Object... arguments )
	{
		// The cast selects the (String, Throwable) constructor; a bare null would match both
		// constructors and be ambiguous.
		this( String.format( messagePattern, arguments ), (Throwable) null );
	}

	public ErrorMessage( final String message, final Throwable cause )
	{
		this.message = message;
		this.cause = cause;
	}

	public String getMessage()
	{
		return this.message;
	}

	public Throwable getCause()
	{
		return this.cause;
	}

	@Override
	public String toString()
	{
		if ( this.cause == null )
		{
			return this.message;
		}
		return String.format( "%s: %s", this.message, this.cause.getMessage() );
	}

}
