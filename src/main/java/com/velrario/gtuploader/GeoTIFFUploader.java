/*
 * Converts every subdataset of a GDAL-readable file into a tiled GeoTIFF and publishes each one
 * through a Geoserver REST API. A Builder composes four URL templates, which convertAndUpload
 * fills with MessageFormat. It makes sure a workspace named after the file exists, then for each
 * subdataset it converts the data under the temporary directory, PUTs the file, PUTs a Coverage
 * and PUTs a Layer. All calls share one HTTP client with preemptive basic authentication, one JAXB
 * marshaller and GDAL's process-wide drivers, and close releases the drivers and the client.
 */
package com.velrario.gtuploader;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.Realm;
import com.ning.http.client.RequestBuilder;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GeoTIFFUploader
{

	//
	// Static members
	//

	private static final Logger log = LoggerFactory.getLogger( GeoTIFFUploader.class );

	/**
	 * Captures the middle part of a GDAL subdataset description: "[721x1440] temperature (32-bit
	 * floating-point)" yields "temperature". The whole text must match, with a space on each side
	 * of the captured part.
	 */
	private static final Pattern SDS_DESCRIPTION = Pattern.compile( "\\[.+\\] (.+) \\(.+\\)" );

	/**
	 * Passed to Formatter as a format string, so %n becomes the platform line separator.
	 */
	private static final String HEADING = "GeoTIFF upload errors:%n%n";

	//
	// Instance members
	//

	private final AsyncHttpClient httpClient;

	/**
	 * Shared by every XML request; JAXB marshallers are not thread-safe, and each request here is
	 * awaited before the next one is built.
	 */
	private final Marshaller xmlMarshaller;

	/**
	 * MessageFormat templates: {0} is the workspace name and, where present, {1} the subdataset
	 * name.
	 */
	private final String workspaceURL;

	private final String coverageURL;

	private final String uploadGeoTIFFCoverageURL;

	private final String layerURL;

	/**
	 * Parent of one directory per workspace that receives the converted GeoTIFFs.
	 */
	private final File tmpDir;

	private GeoTIFFUploader( final String restServerUsername, final String restServerPassword,
							 final String workspaceURL, final String coverageURL, final String uploadGeoTIFFCoverageURL, final String layerURL,
							 final int requestTimeout, final File tmpDir )
	{
		try
		{
			// Store is not listed here but is reached through the store property of Coverage.
			final JAXBContext context = JAXBContext.newInstance( Workspace.class, Coverage.class, BoundingBox.class,
			                                                     Layer.class );
			this.xmlMarshaller = context.createMarshaller();
		}
		catch ( final JAXBException e )
		{
			throw new IllegalStateException( "Impossible to inizialize the JAXB context - that should not happen", e );
		}

		// requestTimeout is given in seconds, so 30 becomes 30000 ms. Credentials go out
		// preemptively on every request, and the status filter inspects every response.
		this.httpClient = new AsyncHttpClient(
		                                       new AsyncHttpClientConfig.Builder().setAllowPoolingConnection( true ).setRequestTimeoutInMs( requestTimeout * 1000 ).addResponseFilter( new StatusResponseFilter() ).setRealm( new Realm.RealmBuilder().setPrincipal( restServerUsername ).setPassword( restServerPassword ).setUsePreemptiveAuth( true ).setScheme( Realm.AuthScheme.BASIC ).build() ).build() );

		this.workspaceURL = workspaceURL;
		this.coverageURL = coverageURL;
		this.uploadGeoTIFFCoverageURL = uploadGeoTIFFCoverageURL;
		this.layerURL = layerURL;
		this.tmpDir = tmpDir;

		// Registers GDAL drivers for the whole process; close() on any instance destroys them for
		// all instances.
		gdal.AllRegister();
	}

	/**
	 * Validates the file and makes sure the workspace exists, then runs four steps per subdataset:
	 * convert, upload, create the coverage, enable the layer. A failure in any step is recorded
	 * and the loop moves on, so steps already done stay done on the server. After every subdataset
	 * is tried, the collected failures are thrown as one GeoTIFFUploadException.
	 */
	public void convertAndUpload( final File gdalData )
		throws GeoTIFFUploadException
	{
		if ( gdalData == null )
		{
			throw new IllegalArgumentException( "Argument 'gdalData' must be not null." );
		}

		if ( !gdalData.exists() )
		{
			throw new GeoTIFFUploadException( "File '%s' does not exist.", gdalData );
		}

		if ( gdalData.isDirectory() )
		{
			throw new GeoTIFFUploadException( "File '%s' cannot be converted, is a directory.", gdalData );
		}

		if ( log.isInfoEnabled() )
		{
			log.info( "Performing GeoTIFF conversions running GDAL {}", gdal.VersionInfo() );
		}

		// Workspace name is the file name without its extension, made unique
		final String fileName = gdalData.getName();
		// lastIndexOf keeps inner dots: "a.b.nc" gives "a.b-<uuid>", a name with no dot is used
		// whole, and ".nc" gives an empty prefix.
		final int extensionIndex = fileName.lastIndexOf( '.' );
		// A random UUID is appended on each call, so two uploads of the same file get different
		// workspaces.
		final String workspaceName = String.format(
		                                            "%s-%s",
		                                            extensionIndex < 0 ? fileName : fileName.substring( 0, extensionIndex ),
		                                            UUID.randomUUID() );

		// Opens the container read-only. A null result means GDAL could not read it, and GDAL's
		// last error number and message go into the exception.
		final Dataset sourceDataset = gdal.Open( gdalData.getAbsolutePath(), gdalconstConstants.GA_ReadOnly );
		if ( sourceDataset == null )
		{
			throw new GeoTIFFUploadException( "File '%s' cannot be read - [%s] %s.", gdalData,
			                                  Integer.valueOf( gdal.GetLastErrorNo() ), gdal.GetLastErrorMsg() );
		}
		// Every dataset is deleted once read: close() destroys the driver manager, which would
		// free any still open, and a later finalizer would free it again.
		final Map<String, String> subSetMetaData = sourceDataset.GetMetadata_Dict( "Subdatasets" );
		sourceDataset.delete();

		if ( log.isInfoEnabled() )
		{
			log.info( "Checking if workspace {} needs to be created on Geoserver", workspaceName );
		}
		final Workspace workspace = new Workspace();
		workspace.setName( workspaceName );
		// GET on the workspace URL: 200 means it exists, 404 means it does not, and any other
		// reply throws.
		if ( !exists( MessageFormat.format( this.workspaceURL, workspaceName ) ) )
		{
			if ( log.isInfoEnabled() )
			{
				log.info( "Workspace not already present on Geoserver, creating it..." );
			}
			// With an empty {0} the URL ends in /workspaces/, the collection the workspace is
			// POSTed to; the name travels in the XML body.
			sendXML( "POST", MessageFormat.format( this.workspaceURL, "" ), workspace );
			if ( log.isInfoEnabled() )
			{
				log.info( "Done, workspace now available on Geoserver" );
			}
		}
		else
		{
			if ( log.isInfoEnabled() )
			{
				log.info( "Workspace already present on Geoserver" );
			}
		}

		//
		// Extracting subdatasets
		//
		if ( subSetMetaData.isEmpty() )
		{
			throw new GeoTIFFUploadException( "File '%s' does not contain any sub data set", gdalData );
		}

		// GDAL lists each subdataset as one NAME key and one DESC key, so 6 entries mean 3
		// subdatasets, numbered from 1.
		final int subDataSetCount = subSetMetaData.size() / 2;
		final List<ErrorMessage> errors = new ArrayList<ErrorMessage>( subDataSetCount );
		// Converted files go under tmpDir/<workspaceName>; an existing directory is reused.
		final File targetDir = new File( this.tmpDir, workspaceName );
		if ( ( !targetDir.exists() ) && ( !targetDir.mkdirs() ) )
		{
			throw new GeoTIFFUploadException(
			                                 "Impossible to create %s directory, please verify current user has enough permissions",
			                                 targetDir );
		}

		for ( int i = 1; i <= subDataSetCount; ++i )
		{
			final String subDataSetName = subSetMetaData.get( String.format( "SUBDATASET_%d_NAME", Integer.valueOf( i ) ) );
			final String descriptionKey = String.format( "SUBDATASET_%d_DESC", Integer.valueOf( i ) );
			final Matcher matcher = SDS_DESCRIPTION.matcher( subSetMetaData.get( descriptionKey ) );
			// For a description that does not match the pattern, an error is recorded and nothing
			// is converted or uploaded for that subdataset.
			if ( !matcher.matches() )
			{
				errors.add( new ErrorMessage( "Sub data set description format %s not recognized", descriptionKey ) );
				continue;
			}
			//
			// Prepare the name of the target file (i.e. what we name every converted subdataset)
			final String subDataSetDesc = matcher.group( 1 ).replace( ' ', '_' ).replace( '/', '_' );

			if ( log.isInfoEnabled() )
			{
				log.info( "-- Processing sub meta data {} [{}/{}]", subDataSetDesc, Integer.valueOf( i ),
				          Integer.valueOf( subDataSetCount ) );
			}

			// subDataSetDesc has spaces and slashes turned into underscores, so "sea
			// level/anomaly" gives sea_level_anomaly.geotiff. The same value names the store,
			// coverage and layer, so subdatasets with equal descriptions share them.
			final String targetFileName = String.format( "%s.geotiff", subDataSetDesc );

			//
			// Convert to geotiff
			//
			final Dataset sourceSubDataset = gdal.Open( subDataSetName, gdalconstConstants.GA_ReadOnly );
			final File convertedFile = new File( targetDir, targetFileName );
			if ( log.isInfoEnabled() )
			{
				log.info( "Converting {} data into target file {}...", subDataSetName, convertedFile );
			}

			try
			{
				// Writes a tiled GeoTIFF with the strict flag set to 0. The source handle is
				// deleted once CreateCopy returns.
				final Dataset dump = gdal.GetDriverByName( "GTiff" ).CreateCopy( convertedFile.getAbsolutePath(),
				                                                                 sourceSubDataset, 0, new String[] { "TILED=YES" } );
				sourceSubDataset.delete();
				// A null copy means GDAL failed, and its last error number and message are
				// recorded.
				if ( dump == null )
				{
					final ErrorMessage error =
						new ErrorMessage( "File '%s' cannot be produced, GDAL error #%s: %s", convertedFile,
						                  Integer.valueOf( gdal.GetLastErrorNo() ), gdal.GetLastErrorMsg() );
					log.warn( error.toString() );
					errors.add( error );
					continue;
				}
				// Deleting the copy flushes and closes the GeoTIFF before it is uploaded and
				// reopened.
				dump.delete();
			}
			catch ( final Throwable t )
			{
				// Catching Throwable means Errors as well as exceptions from the native call go
				// into the error list instead of ending the whole run.
				final ErrorMessage error =
					new ErrorMessage( "File '%s' cannot be produced, GDAL error #%s: %s", convertedFile,
					                  Integer.valueOf( gdal.GetLastErrorNo() ), gdal.GetLastErrorMsg() );
				log.warn( error.toString() );
				errors.add( error );
				continue;
			}

			//
			// Upload geo tiff
			//
			if ( log.isInfoEnabled() )
			{
				log.info( "Done! Uploading converted geotiff on remote server..." );
			}
			try
			{
				// Both {1} slots get the subdataset name, so the store and the coverage share it.
				// The file is streamed as image/tiff.
				geoTiffPut(
				            MessageFormat.format( this.uploadGeoTIFFCoverageURL, workspaceName, subDataSetDesc ),
				            convertedFile );
			}
			catch ( final GeoTIFFUploadException e )
			{
				final ErrorMessage error = new ErrorMessage( "Converted data can not be uploated to remote server", e );
				log.warn( error.toString() );
				errors.add( error );
				continue;
			}
			//
			// Create coverage
			//
			if ( log.isInfoEnabled() )
			{
				log.info( "Done! Creating Coverage..." );
			}

			// Reopens the GeoTIFF just written to read its pixel size and geotransform.
			final Dataset convertedSubDataset = gdal.Open( convertedFile.getAbsolutePath(), gdalconstConstants.GA_ReadOnly );

			// The native box is in pixel units with Y flipped: a 1440x721 raster gives minX 0,
			// minY 721, maxX 1440, maxY 0.
			final BoundingBox nativeBoundingBox = new BoundingBox();
			nativeBoundingBox.setMinX( 0d );
			nativeBoundingBox.setMinY( convertedSubDataset.getRasterYSize() );
			nativeBoundingBox.setMaxX( convertedSubDataset.getRasterXSize() );
			nativeBoundingBox.setMaxY( 0d );

			// Holds GDAL's six affine coefficients; the corners used are pixel (0, height) and
			// (width, 0). With {-180, 0.25, 0, 90, 0, -0.25} and 1440x721 pixels: minX -180, minY
			// 90 - 0.25*721 = -90.25, maxX 180, maxY 90.
			final double[] adfGeoTransform = new double[6];
			convertedSubDataset.GetGeoTransform( adfGeoTransform );
			final BoundingBox latLonBoundingBox = new BoundingBox();
			latLonBoundingBox.setMinX( getGeoreferencedX( adfGeoTransform, 0, convertedSubDataset.getRasterYSize() ) );
			latLonBoundingBox.setMinY( getGeoreferencedY( adfGeoTransform, 0, convertedSubDataset.getRasterYSize() ) );
			latLonBoundingBox.setMaxX( getGeoreferencedX( adfGeoTransform, convertedSubDataset.getRasterXSize(), 0 ) );
			latLonBoundingBox.setMaxY( getGeoreferencedY( adfGeoTransform, convertedSubDataset.getRasterXSize(), 0 ) );
			convertedSubDataset.delete();

			// The Coverage setters also force EPSG:4326 on both boxes; the title is left unset.
			final Coverage coverage = new Coverage();
			coverage.setName( subDataSetDesc );
			coverage.setWorkspace( workspaceName );
			coverage.setNativeBoundingBox( nativeBoundingBox );
			coverage.setLatLonBoundingBox( latLonBoundingBox );

			// The store name matches the coverage store addressed by the upload URL.
			final Store store = new Store();
			store.setName( subDataSetDesc );
			coverage.setStore( store );

			try
			{
				// The XML body carries the computed boxes and the fixed CRS to
				// .../coveragestores/{1}/coverages/{1}.
				sendXML( "PUT", MessageFormat.format( this.coverageURL, workspaceName, subDataSetDesc ), coverage );
			}
			catch ( final GeoTIFFUploadException e )
			{
				final ErrorMessage error =
					new ErrorMessage( String.format( "Coverage for file %s can not be created", convertedFile ), e );
				log.warn( error.toString() );
				errors.add( error );
				continue;
			}
			//
			// Enable layer
			//
			if ( log.isInfoEnabled() )
			{
				log.info( "Done! Enabling layer..." );
			}

			try
			{
				// The layer is addressed as workspace:name, and the body only sets enabled to
				// true.
				sendXML( "PUT", MessageFormat.format( this.layerURL, workspaceName, subDataSetDesc ), new Layer() );
			}
			catch ( final GeoTIFFUploadException e )
			{
				final ErrorMessage error =
					new ErrorMessage( String.format( "Coverage for file %s can not be created", convertedFile ), e );
				log.warn( error.toString() );
				errors.add( error );
				continue;
			}
			if ( log.isInfoEnabled() )
			{
				log.info( "Done." );
			}
		}
		if ( log.isInfoEnabled() )
		{
			log.info( "All data processed." );
		}

		// Failures do not stop the loop; they surface here as one exception whose text lists every
		// recorded error.
		if ( !errors.isEmpty() )
		{
			final Formatter fmt = new Formatter().format( HEADING );
			int index = 1;
			for ( final ErrorMessage errorMessage : errors )
			{
				// Entries are numbered from 1, and an entry with a cause adds its full stack trace
				// after "Caused by:".
				fmt.format( "%s) %s%n", Integer.valueOf( index++ ), errorMessage.getMessage() );

				final Throwable cause = errorMessage.getCause();
				if ( cause != null )
				{
					final StringWriter writer = new StringWriter();
					cause.printStackTrace( new PrintWriter( writer ) );
					fmt.format( "Caused by: %s", writer.getBuffer() );
				}

				fmt.format( "%n" );
			}
			// Exactly one error reads "1 error"; otherwise the line reads e.g. "skipped 3 over 5
			// sub data set".
			if ( errors.size() == 1 )
			{
				fmt.format( "1 error" );
			}
			else
			{
				// subDataSetCount counts every subdataset, including ones skipped for an unrecognised
				// description.
				fmt.format( "skipped %s over %s sub data set", Integer.valueOf( errors.size() ), Integer.valueOf( subDataSetCount ) );
			}
			throw new GeoTIFFUploadException( fmt.toString() );
		}
	}

	/**
	 * Sends the GET and waits for it synchronously. Any exception while sending or waiting is
	 * wrapped with the URL.
	 */
	private boolean exists( final String url )
		throws GeoTIFFUploadException
	{
		HttpResponseStatus status = null;
		try
		{
			status = this.httpClient.prepareGet( url ).execute( new GetStatusAsyncHandler() ).get();
		}
		catch ( final Exception e )
		{
			throw new GeoTIFFUploadException( String.format(
			                                                 "Impossible to complete %s request, see nested exceptions.",
			                                                 url ), e );
		}
		switch ( status.getStatusCode() )
		{
			case 200:
				return true;

			case 404:
				return false;

			default:
				throw new GeoTIFFUploadException( "Impossible to complete %s request, server replied %s - %s", url,
				                                  Integer.valueOf( status.getStatusCode() ), status.getStatusText() );
		}
	}

	/**
	 * Streams the file as the request body with Content-type image/tiff and waits for the reply;
	 * only 200 and 201 count as success.
	 */
	private void geoTiffPut( final String url, final File toBePut )
		throws GeoTIFFUploadException
	{
		HttpResponseStatus status = null;
		try
		{
			status =
				this.httpClient.preparePut( url ).addHeader( "Content-type", "image/tiff" ).setBody( toBePut ).execute( new GetStatusAsyncHandler() ).get();
		}
		catch ( final Exception e )
		{
			throw new GeoTIFFUploadException( String.format(
			                                                 "Impossible to complete %s request, see nested exceptions.",
			                                                 url ), e );
		}
		if ( ( 201 == status.getStatusCode() ) || ( 200 == status.getStatusCode() ) )
		{
			return;
		}

		throw new GeoTIFFUploadException( "Impossible to complete %s request, server replied %s %s", url,
		                                  Integer.valueOf( status.getStatusCode() ), status.getStatusText() );
	}

	/**
	 * Marshals toBeSent into the request body through JAXBEntityWriter while the client writes the
	 * body. method is the HTTP verb, such as POST or PUT.
	 */
	private <T> void sendXML( final String method, final String url, final T toBeSent )
		throws GeoTIFFUploadException
	{
		HttpResponseStatus status = null;
		try
		{
			status =
				this.httpClient.executeRequest(
				                                new RequestBuilder( method ).setUrl( url ).addHeader( "Content-type", "text/xml" ).setBody( new JAXBEntityWriter( this.xmlMarshaller, toBeSent ) ).build(), new GetStatusAsyncHandler() ).get();
		}
		catch ( final Exception e )
		{
			throw new GeoTIFFUploadException( String.format(
			                                                 "Impossible to complete %s request, see nested exceptions.",
			                                                 url ), e );
		}
		if ( ( 201 == status.getStatusCode() ) || ( 200 == status.getStatusCode() ) )
		{
			return;
		}

		throw new GeoTIFFUploadException( "Impossible to complete %s request, server replied %s %s", url,
		                                  Integer.valueOf( status.getStatusCode() ), status.getStatusText() );
	}

	/**
	 * Destroys GDAL's drivers for the whole process and closes the client; this instance has no
	 * way to re-register the drivers or reopen the client.
	 */
	public void close()
	{
		gdal.GDALDestroyDriverManager();
		this.httpClient.close();
	}

	/**
	 * Applies GDAL's affine geotransform: Xgeo = gt[0] + gt[1]*x + gt[2]*y, where x is the pixel
	 * column and y the row.
	 */
	private static double getGeoreferencedX( final double[] adfGeoTransform, final double x, final double y )
	{
		return adfGeoTransform[0] + ( adfGeoTransform[1] * x ) + ( adfGeoTransform[2] * y );
	}

	/**
	 * Ygeo = gt[3] + gt[4]*x + gt[5]*y. gt[5] is negative for north-up rasters, so larger rows
	 * give smaller Y.
	 */
	private static double getGeoreferencedY( final double[] adfGeoTransform, final double x, final double y )
	{
		return adfGeoTransform[3] + ( adfGeoTransform[4] * x ) + ( adfGeoTransform[5] * y );
	}

	//
	// Builder
	//
	public static class Builder
	{

		private static final String WORKSPACES = "http://%s:%s/%s/rest/workspaces/{0}";

		private static final String COVERAGE = "http://%s:%s/%s/rest/workspaces" +
			"/{0}/coveragestores/{1}/coverages/{1}";

		private static final String UPLOAD_COVERAGE = "http://%s:%s/%s/rest/workspaces" +
			"/{0}/coveragestores/{1}/file.geotiff?configure=first" + "&coverageName={1}";

		private static final String LAYER = "http://%s:%s/%s/rest/layers/{0}:{1}";

		private String restServerHost;

		private int restServerPort;

		private int requestTimeout;

		private String restBasePath;

		private File tmpDir;

		private String restServerUsername;

		private String restServerPassword;

		/**
		 * Only tmpDir gets a default, the JVM temp directory. Port and timeout default to 0, and
		 * unset strings appear in the URLs as "null".
		 */
		public Builder()
		{

			this.tmpDir = new File( System.getProperty( "java.io.tmpdir" ) );
		}

		public Builder setRestServerHost( final String restServerHost )
		{
			this.restServerHost = restServerHost;
			return this;
		}

		public Builder setRestServerPort( final int restServerPort )
		{
			this.restServerPort = restServerPort;
			return this;
		}

		public Builder setRestBasePath( final String restBasePath )
		{
			this.restBasePath = restBasePath;
			return this;
		}

		public Builder setRequestTimeout( final int requestTimeout )
		{
			this.requestTimeout = requestTimeout;
			return this;
		}

		public Builder setRestServerUsername( final String restServerUsername )
		{
			this.restServerUsername = restServerUsername;
			return this;
		}

		public Builder setRestServerPassword( final String restServerPassword )
		{
			this.restServerPassword = restServerPassword;
			return this;
		}

		public Builder setTmpDir( final File tmpDir )
		{
			this.tmpDir = tmpDir;
			return this;
		}

		/**
		 * All four URLs are built here, so later setter calls do not affect an uploader already
		 * created.
		 */
		public GeoTIFFUploader newGeoTIFFUploader()
		{
			return new GeoTIFFUploader( this.restServerUsername, this.restServerPassword,
			                            String.format( WORKSPACES, this.restServerHost, Integer.valueOf( this.restServerPort ),
			                                           this.restBasePath ), String.format( COVERAGE, this.restServerHost,
			                                                                               Integer.valueOf( this.restServerPort ), this.restBasePath ),
			                            String.format( UPLOAD_COVERAGE, this.restServerHost,
			                                           Integer.valueOf( this.restServerPort ), this.restBasePath ), String.format(
			                                                                                                                       LAYER, this.restServerHost,
			                                                                                                                       Integer.valueOf( this.restServerPort ),
			                                                                                                                       this.restBasePath ), this.requestTimeout, this.tmpDir );
		}

	}

}
