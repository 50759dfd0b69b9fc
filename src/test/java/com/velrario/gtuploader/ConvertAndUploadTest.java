/*
 * Runs UploadExample in a separate JVM, then inspects what GeoServerStandIn stored under
 * dataDir/workspaces. It expects one workspace named after the file with a UUID-shaped suffix, and
 * one store and coverage per subdataset with a little-endian TIFF and its coverage and layer XML.
 * It also expects the converted copy left in tmpDir. A second test calls the library directly on a
 * file with nested groups.
 */
package com.velrario.gtuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The example program, a caller of the library, publishes sample.nc and exits by itself after
 * close().
 */
public class ConvertAndUploadTest
	extends StandInTest
{

	@Test
	public void publishesEverySubdatasetAndExits()
		throws Exception
	{
		final File log = this.folder.newFile( "example.log" );
		// A separate JVM is needed because only the process exiting shows that close() leaves
		// nothing running. Stderr is merged into the log, so a failure message becomes the
		// assertion text.
		final Process example =
			new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-cp",
			                    System.getProperty( "java.class.path" ), "UploadExample", resource( "sample.nc" ).getPath(),
			                    "localhost", String.valueOf( this.port ), "geoserver", "admin", "geoserver",
			                    this.tmpDir.getPath() ).redirectErrorStream( true ).redirectOutput( log ).start();
		// A hanging program is killed; a killed process has a non-zero exit value, so the next
		// assertion fails and shows the log.
		if ( !example.waitFor( 60, TimeUnit.SECONDS ) )
		{
			example.destroyForcibly().waitFor();
		}
		final String output = Files.readString( log.toPath() );
		assertEquals( output, 0, example.exitValue() );

		final File[] workspaces = new File( this.dataDir, "workspaces" ).listFiles();
		assertEquals( 1, workspaces.length );
		final String workspace = workspaces[0].getName();
		// The suffix is random, so the test takes the single workspace folder instead of
		// predicting its name.
		assertTrue( workspace, workspace.matches( "sample-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}" ) );
		// lon 10..14 and lat 40..43 are cell centres one degree apart, so the box reaches half a
		// degree beyond them.
		final String latLonBox =
			"<latLonBoundingBox><crs>EPSG:4326</crs><maxx>14.5</maxx><maxy>43.5</maxy><minx>9.5</minx><miny>39.5</miny></latLonBoundingBox>";
		// The native box is in cell units: 0..5 across the five longitudes and 0..4 over the four
		// latitudes.
		final String nativeBox =
			"<nativeBoundingBox><crs>EPSG:4326</crs><maxx>5.0</maxx><maxy>0.0</maxy><minx>0.0</minx><miny>4.0</miny></nativeBoundingBox>";
		for ( final String name : new String[] { "pressure", "temperature" } )
		{
			final File store = new File( workspaces[0], name );
			final byte[] tiff = Files.readAllBytes( new File( store, "file.geotiff" ).toPath() );
			assertArrayEquals( new byte[] { 'I', 'I', '*', 0 }, Arrays.copyOf( tiff, 4 ) );
			final String coverage = Files.readString( new File( store, name + "/coverage.xml" ).toPath() );
			for ( final String part : new String[] { "<name>" + name + "</name>", "<store><name>" + name + "</name></store>",
			                                         "<srs>EPSG:4326</srs>", latLonBox, nativeBox } )
			{
				assertTrue( coverage, coverage.contains( part ) );
			}
			assertTrue( Files.readString( new File( store, name + "/layer.xml" ).toPath() ).contains( "<enabled>true</enabled>" ) );
			// The converted file stays in tmpDir, under the workspace name, after close().
			assertTrue( new File( this.tmpDir, workspace + "/" + name + ".geotiff" ).isFile() );
		}
	}

	@Test
	public void publishesSubdatasetsOfNestedGroups()
		throws Exception
	{
		// groups.nc holds temp and pres in group grp, which GDAL describes as "[2x3] /grp/temp (...)".
		final GeoTIFFUploader uploader = newUploader( this.port, "geoserver" );
		try
		{
			uploader.convertAndUpload( resource( "groups.nc" ) );
		}
		finally
		{
			uploader.close();
		}
		final File[] workspaces = new File( this.dataDir, "workspaces" ).listFiles();
		// The subdataset path /grp/temp becomes _grp_temp, with slashes turned into underscores,
		// for both the store and the coverage.
		assertTrue( new File( workspaces[0], "_grp_temp/_grp_temp/layer.xml" ).isFile() );
		assertTrue( new File( workspaces[0], "_grp_pres/_grp_pres/layer.xml" ).isFile() );
	}

}
