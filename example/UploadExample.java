/*
 * Reads the connection settings from the command line and builds one uploader with a 60-second
 * request timeout. It converts and publishes the file named in the first argument, then closes the
 * uploader whether or not the upload failed, before choosing the exit status.
 */
import com.velrario.gtuploader.GeoTIFFUploadException;
import com.velrario.gtuploader.GeoTIFFUploader;

import java.io.File;

/**
 * Converts one file and publishes it on a Geoserver.
 * Arguments: FILE HOST PORT BASE_PATH USER PASSWORD [TMP_DIR]
 */
public final class UploadExample
{

	public static void main( final String[] args )
	{
		final GeoTIFFUploader.Builder builder =
			new GeoTIFFUploader.Builder().setRestServerHost( args[1] ).setRestServerPort( Integer.parseInt( args[2] ) ).setRestBasePath( args[3] ).setRestServerUsername( args[4] ).setRestServerPassword( args[5] ).setRequestTimeout( 60 );
		// TMP_DIR is optional; without it the builder's own setting is kept.
		if ( args.length > 6 )
		{
			builder.setTmpDir( new File( args[6] ) );
		}
		final GeoTIFFUploader uploader = builder.newGeoTIFFUploader();
		boolean failed = false;
		try
		{
			uploader.convertAndUpload( new File( args[0] ) );
		}
		catch ( final GeoTIFFUploadException e )
		{
			System.err.println( e.getMessage() );
			failed = true;
		}
		finally
		{
			uploader.close();
		}
		if ( failed )
		{
			// Status 1 comes only from a GeoTIFFUploadException. On success main just returns, and
			// the JVM stops once no non-daemon thread remains.
			System.exit( 1 );
		}
	}

}
