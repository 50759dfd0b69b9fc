/*
 * Stores the HTTP status of one request as the result of its future and prints upload progress to
 * standard output. onStatusReceived keeps the status and flags anything other than 200 or 201.
 * onCompleted hands the stored status back to the caller's get(), where the uploader checks the
 * code.
 */
package com.velrario.gtuploader;

import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.ProgressAsyncHandler;

final class GetStatusAsyncHandler
	implements ProgressAsyncHandler<HttpResponseStatus>
{

	private boolean failed = false;

	/**
	 * Stays null until onStatusReceived runs.
	 */
	private HttpResponseStatus responseStatus;

	@Override
	public AsyncHandler.STATE onBodyPartReceived( final HttpResponseBodyPart bodyPart )
		throws Exception
	{
		return checkFailureAndReturnState();
	}

	@Override
	public HttpResponseStatus onCompleted()
		throws Exception
	{
		return this.responseStatus;
	}

	@Override
	public AsyncHandler.STATE onHeadersReceived( final HttpResponseHeaders headers )
		throws Exception
	{
		return checkFailureAndReturnState();
	}

	@Override
	public AsyncHandler.STATE onStatusReceived( final HttpResponseStatus status )
		throws Exception
	{
		this.responseStatus = status;
		// Any status other than 200 or 201 sets failed. The flag is never cleared, and each
		// request in the uploader uses a new handler.
		if ( ( 200 != status.getStatusCode() ) && ( 201 != status.getStatusCode() ) )
		{
			this.failed = true;
		}
		System.out.println( "Done." );
		return checkFailureAndReturnState();
	}

	@Override
	public void onThrowable( final Throwable throwable )
	{
	}

	@Override
	public AsyncHandler.STATE onContentWriteCompleted()
	{
		System.out.print( "Done, waiting for Geoserver reply...\r" );
		return AsyncHandler.STATE.CONTINUE;
	}

	@Override
	public AsyncHandler.STATE onContentWriteProgress( final long amount, final long current, final long total )
	{
		// Multiplying by 100 as a long before dividing keeps whole percentages and avoids int
		// overflow: 512 of 2048 bytes prints 25%, where dividing first would print 0%. The
		// carriage return lets each value overwrite the last.
		System.out.print( ( 100l * current ) / total + "%\r" );
		return AsyncHandler.STATE.CONTINUE;
	}

	@Override
	public AsyncHandler.STATE onHeaderWriteCompleted()
	{
		return AsyncHandler.STATE.CONTINUE;
	}

	private AsyncHandler.STATE checkFailureAndReturnState()
	{
		if ( this.failed )
		{
			return AsyncHandler.STATE.CONTINUE;
		}
		return AsyncHandler.STATE.ABORT;
	}

}
