package com.velrario.gtuploader;

import com.sun.net.httpserver.HttpServer;

import geoserver.GeoServerStandIn;

import java.io.File;
import java.net.URISyntaxException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test against the Geoserver stand-in from stubs/, on a free port with an empty data
 * folder.
 */
public abstract class StandInTest
{

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	protected File dataDir;

	protected File tmpDir;

	protected int port;

	private HttpServer server;

	@Before
	public void startStandIn()
		throws Exception
	{
		this.dataDir = this.folder.newFolder( "data" );
		this.tmpDir = this.folder.newFolder( "tmp" );
		this.server = GeoServerStandIn.start( 0, "admin", "geoserver", this.dataDir );
		this.port = this.server.getAddress().getPort();
	}

	@After
	public void stopStandIn()
	{
		this.server.stop( 0 );
	}

	protected GeoTIFFUploader newUploader( final String password )
	{
		return new GeoTIFFUploader.Builder().setRestServerHost( "localhost" ).setRestServerPort( this.port ).setRestBasePath( "geoserver" ).setRestServerUsername( "admin" ).setRestServerPassword( password ).setRequestTimeout( 30 ).setTmpDir( this.tmpDir ).newGeoTIFFUploader();
	}

	protected static File resource( final String name )
		throws URISyntaxException
	{
		return new File( StandInTest.class.getResource( "/" + name ).toURI() );
	}

}
