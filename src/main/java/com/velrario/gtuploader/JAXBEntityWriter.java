/*
 * Adapts a JAXB marshaller to the HTTP client's body writer, so an object is marshalled straight
 * into the request stream.
 */
package com.velrario.gtuploader;

import com.ning.http.client.Request;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

final class JAXBEntityWriter
	implements Request.EntityWriter
{

	private final Marshaller xmlMarshaller;

	private final Object jaxbElement;

	public JAXBEntityWriter( final Marshaller xmlMarshaller, final Object jaxbElement )
	{
		this.xmlMarshaller = xmlMarshaller;
		this.jaxbElement = jaxbElement;
	}

	@Override
	public void writeEntity( final OutputStream os )
		throws IOException
	{
		try
		{
			this.xmlMarshaller.marshal( this.jaxbElement, os );
		}
		catch ( final JAXBException e )
		{
			// JAXB errors become IOException to fit the writer's signature; the JAXB message is
			// kept only in the text.
			throw new IOException( String.format( "Impossible to marshal %s in XML format, %s",
			                                      this.jaxbElement, e.getMessage() ) );
		}
	}

}
