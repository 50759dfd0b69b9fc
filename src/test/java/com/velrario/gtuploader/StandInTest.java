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

	/**
	 * TemporaryFolder removes data and tmp after each test, so every test starts empty.
	 */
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
		// Port 0 takes a free port, which is read back on the next line.
		this.server = GeoServerStandIn.start( 0, "admin", "geoserver", this.dataDir );
		this.port = this.server.getAddress().getPort();
	}

	@After
	public void stopStandIn()
	{
		this.server.stop( 0 );
		// A dataset left open after close() would be freed again by its finalizer and crash here.
		System.gc();
		// This waits for the finalizers that gc queued, so a crash shows up in this test rather
		// than a later one.
		System.runFinalization();
	}

	/**
	 * Uploads the file and returns the GeoTIFFUploadException it must end in.
	 */
	protected GeoTIFFUploadException uploadFailure( final int restServerPort, final String password, final File data )
	{
		final GeoTIFFUploader uploader = newUploader( restServerPort, password );
		try
		{
			uploader.convertAndUpload( data );
		}
		catch ( final GeoTIFFUploadException e )
		{
			return e;
		}
		finally
		{
			uploader.close();
		}
		// Reached only when convertAndUpload returned normally.
		throw new AssertionError( "convertAndUpload did not fail" );
	}

	protected GeoTIFFUploader newUploader( final int restServerPort, final String password )
	{
		return new GeoTIFFUploader.Builder().setRestServerHost( "localhost" ).setRestServerPort( restServerPort ).setRestBasePath( "geoserver" ).setRestServerUsername( "admin" ).setRestServerPassword( password ).setRequestTimeout( 30 ).setTmpDir( this.tmpDir ).newGeoTIFFUploader();
	}

	protected static File resource( final String name )
		throws URISyntaxException
	{
		// Resources must be plain files on disk. One inside a jar makes new File(URI) throw.
		return new File( StandInTest.class.getResource( "/" + name ).toURI() );
	}

}
