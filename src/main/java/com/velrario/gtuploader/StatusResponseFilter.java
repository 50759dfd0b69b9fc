/*
 * Response filter installed on the uploader's HTTP client. It lets statuses 200, 201 and 404
 * through and rejects any other status with a FilterException naming the URL and the server's
 * status text.
 */
package com.velrario.gtuploader;

import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.filter.FilterContext;
import com.ning.http.client.filter.FilterException;
import com.ning.http.client.filter.ResponseFilter;

import java.util.BitSet;

final class StatusResponseFilter
	implements ResponseFilter
{

	private final BitSet admittedStatuses = new BitSet();

	public StatusResponseFilter()
	{
		this.admittedStatuses.set( 201 );
		// 404 is admitted so the workspace existence check can read it as absent.
		this.admittedStatuses.set( 404 );
		this.admittedStatuses.set( 200 );
	}

	@Override
	public FilterContext filter( final FilterContext ctx )
		throws FilterException
	{
		final HttpResponseStatus responseStatus = ctx.getResponseStatus();
		if ( !this.admittedStatuses.get( responseStatus.getStatusCode() ) )
		{
			throw new FilterException( String.format( "Impossible to extabilish a protocol with %s, server replied %s",
			                                          ctx.getRequest().getRawUrl(), responseStatus.getStatusText() ) );
		}
		return ctx;
	}

}
