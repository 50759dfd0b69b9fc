/*
 * Checked exception for conversion and upload failures, with one form that formats a message and
 * two forms that wrap a cause.
 */
package com.velrario.gtuploader;

public final class GeoTIFFUploadException
	extends Exception
{

	private static final long serialVersionUID = 6752307120718308639L;

	public GeoTIFFUploadException( final String messagePattern, final Object... arguments )
	{
		// Formats with String.format, e.g. ("File '%s' does not exist.", f); the cause stays null.
		super( String.format( messagePattern, arguments ), null );
	}

	public GeoTIFFUploadException( final Throwable cause )
	{
		super( cause );
	}

	public GeoTIFFUploadException( final String message, final Throwable cause )
	{
		super( message, cause );
	}

}
