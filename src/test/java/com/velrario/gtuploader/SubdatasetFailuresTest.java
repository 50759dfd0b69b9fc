package com.velrario.gtuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Subdatasets that fail are listed in one exception, and the others are still published.
 */
public class SubdatasetFailuresTest
	extends StandInTest
{

	@Test
	public void publishesTheOthersAndReportsOneError()
		throws Exception
	{
		// mixed.nc holds a float variable and a string variable that GDAL describes as
		// "[2x3] label ()".
		final String message = uploadFailure( this.port, "geoserver", resource( "mixed.nc" ) ).getMessage();
		// Failures are numbered from 1, and the message ends with their count.
		assertTrue( message, message.contains( "1) Sub data set description format SUBDATASET_2_DESC not recognized" ) );
		assertTrue( message, message.endsWith( "1 error" ) );

		// The float variable is still published although the string one failed.
		final File[] workspaces = new File( this.dataDir, "workspaces" ).listFiles();
		assertEquals( 1, workspaces.length );
		assertTrue( new File( workspaces[0], "height/height/coverage.xml" ).isFile() );
		assertTrue( new File( workspaces[0], "height/height/layer.xml" ).isFile() );
	}

	@Test
	public void countsSkippedSubdatasets()
		throws Exception
	{
		// Each page of pages.tif is described as "Page N (5P x 4L x 1B)", with no bracketed size.
		final String message = uploadFailure( this.port, "geoserver", resource( "pages.tif" ) ).getMessage();
		assertTrue( message, message.contains( "2) Sub data set description format SUBDATASET_2_DESC not recognized" ) );
		// When every subdataset fails, the message ends with the skipped count over the total
		// instead.
		assertTrue( message, message.endsWith( "skipped 2 over 2 sub data set" ) );
	}

}
