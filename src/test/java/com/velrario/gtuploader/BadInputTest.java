/*
 * Checks, through uploadFailure, the messages convertAndUpload gives for a null file, a missing
 * file, a directory, a file that is not a raster and a raster with no subdataset.
 */
package com.velrario.gtuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * convertAndUpload refuses what it cannot convert and says why.
 */
public class BadInputTest
	extends StandInTest
{

	/**
	 * Null ends in IllegalArgumentException, which uploadFailure does not catch, so the exception
	 * reaches JUnit.
	 */
	@Test( expected = IllegalArgumentException.class )
	public void refusesNull()
	{
		uploadFailure( this.port, "geoserver", null );
	}

	@Test
	public void refusesFilesItCannotConvert()
		throws Exception
	{
		final File missing = new File( this.folder.getRoot(), "missing.nc" );
		assertEquals( "File '" + missing + "' does not exist.", uploadFailure( this.port, "geoserver", missing ).getMessage() );
		assertEquals( "File '" + this.tmpDir + "' cannot be converted, is a directory.",
		              uploadFailure( this.port, "geoserver", this.tmpDir ).getMessage() );

		final File text = this.folder.newFile( "notes.txt" );
		Files.writeString( text.toPath(), "not a raster\n" );
		final String unreadable = uploadFailure( this.port, "geoserver", text ).getMessage();
		// Only the prefix up to the bracketed code is compared.
		assertTrue( unreadable, unreadable.startsWith( "File '" + text + "' cannot be read - [4] " ) );

		final File single = resource( "single.tif" );
		// A file that opens but lists no subdataset is refused as a whole.
		assertEquals( "File '" + single + "' does not contain any sub data set",
		              uploadFailure( this.port, "geoserver", single ).getMessage() );
	}

}
