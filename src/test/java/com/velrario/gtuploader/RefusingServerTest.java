/*
 * Runs sample.nc once with a wrong password and once against a port with no listener. It checks
 * that each error names the workspace request and that neither the data folder nor tmpDir gained
 * anything.
 */
package com.velrario.gtuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * A server that refuses the credentials, or none at all, stops the call before any upload.
 */
public class RefusingServerTest
	extends StandInTest
{

	@Test
	public void stopsBeforeUploading()
		throws Exception
	{
		// GeoServerStandIn answers 401 to the wrong password, and the message names the first
		// request, the one on the workspace.
		final String wrongPassword = uploadFailure( this.port, "wrong", resource( "sample.nc" ) ).getMessage();
		assertTrue( wrongPassword, wrongPassword.matches(
			"Impossible to complete http://localhost:" + this.port + "/geoserver/rest/workspaces/sample-\\S+ request, see nested exceptions\\." ) );
		assertEquals( 0, this.dataDir.list().length );

		final int closedPort;
		// Binding port 0 and then closing the socket gives a free port with no listener.
		try ( ServerSocket socket = new ServerSocket( 0 ) )
		{
			closedPort = socket.getLocalPort();
		}
		final String noServer = uploadFailure( closedPort, "geoserver", resource( "sample.nc" ) ).getMessage();
		assertTrue( noServer, noServer.matches(
			"Impossible to complete http://localhost:" + closedPort + "/geoserver/rest/workspaces/sample-\\S+ request, see nested exceptions\\." ) );
		assertEquals( 0, this.tmpDir.list().length );
	}

}
