/*
 * Minimal HTTP server on the loopback address. After checking Basic credentials it splits the path
 * after /rest/: a workspace GET is answered by whether its workspace.xml exists, a POST creates a
 * workspace, and a PUT writes the GeoTIFF, coverage.xml or layer.xml body as a file under
 * DATA_DIR/workspaces, where the tests read it.
 */
package geoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A stand-in for Geoserver, not Geoserver: it answers only the REST calls that gtuploader makes and
 * keeps what it receives under DATA_DIR/workspaces. It listens on the loopback address.
 * Start it with: java stubs/geoserver/GeoServerStandIn.java PORT USER PASSWORD DATA_DIR
 */
public final class GeoServerStandIn
{

	private final String authorization;

	private final File workspaces;

	private GeoServerStandIn( final String user, final String password, final File dataDir )
	{
		this.authorization = "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + password ).getBytes( StandardCharsets.UTF_8 ) );
		this.workspaces = new File( dataDir, "workspaces" );
	}

	public static void main( final String[] args )
		throws IOException
	{
		start( Integer.parseInt( args[0] ), args[1], args[2], new File( args[3] ) );
	}

	/**
	 * Port 0 takes a free port; the returned server tells which.
	 */
	public static HttpServer start( final int port, final String user, final String password, final File dataDir )
		throws IOException
	{
		final GeoServerStandIn standIn = new GeoServerStandIn( user, password, dataDir );
		final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", standIn::handle );
		server.start();
		return server;
	}

	private void handle( final HttpExchange exchange )
		throws IOException
	{
		int status;
		try
		{
			status = answer( exchange );
		}
		catch ( final Exception e )
		{
			e.printStackTrace();
			status = 500;
		}
		System.out.println( exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status );
		// Every response has an empty body here, even a 200 to a workspace GET, where GeoServer
		// returns the workspace description.
		exchange.sendResponseHeaders( status, -1 );
		exchange.close();
	}

	private int answer( final HttpExchange exchange )
		throws Exception
	{
		final String method = exchange.getRequestMethod();
		if ( !this.authorization.equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) )
		{
			return 401;
		}
		final String path = exchange.getRequestURI().getPath();
		final int rest = path.indexOf( "/rest/" );
		if ( rest < 0 )
		{
			return 404;
		}
		final String[] parts = path.substring( rest + 6 ).split( "/" );
		final byte[] body = exchange.getRequestBody().readAllBytes();

		if ( method.equals( "GET" ) && ( parts.length == 2 ) && parts[0].equals( "workspaces" ) )
		{
			return new File( this.workspaces, parts[1] + "/workspace.xml" ).exists() ? 200 : 404;
		}
		if ( method.equals( "POST" ) && ( parts.length == 1 ) && parts[0].equals( "workspaces" ) )
		{
			final String name =
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( body ) ).getElementsByTagName( "name" ).item( 0 ).getTextContent();
			final File workspace = new File( this.workspaces, name );
			workspace.mkdirs();
			Files.write( new File( workspace, "workspace.xml" ).toPath(), body );
			return 201;
		}
		if ( !method.equals( "PUT" ) )
		{
			return 404;
		}
		if ( ( parts.length == 5 ) && parts[2].equals( "coveragestores" ) && parts[4].equals( "file.geotiff" ) )
		{
			if ( !new File( this.workspaces, parts[1] + "/workspace.xml" ).exists() )
			{
				return 404;
			}
			final String tiffMagic = new String( body, 0, Math.min( 4, body.length ), StandardCharsets.ISO_8859_1 );
			if ( !tiffMagic.equals( "II*\0" ) && !tiffMagic.equals( "MM\0*" ) )
			{
				return 400;
			}
			final String query = exchange.getRequestURI().getQuery();
			final String coverageName = query.substring( query.indexOf( "coverageName=" ) + 13 ).split( "&" )[0];
			final File store = new File( this.workspaces, parts[1] + "/" + parts[3] );
			new File( store, coverageName ).mkdirs();
			Files.write( new File( store, "file.geotiff" ).toPath(), body );
			return 201;
		}
		File target = null;
		if ( ( parts.length == 6 ) && parts[2].equals( "coveragestores" ) && parts[4].equals( "coverages" ) )
		{
			target = new File( this.workspaces, parts[1] + "/" + parts[3] + "/" + parts[5] + "/coverage.xml" );
		}
		else if ( ( parts.length == 2 ) && parts[0].equals( "layers" ) && parts[1].contains( ":" ) )
		{
			// A layer <ws>:<name> is the coverage <name> in whichever store of <ws> holds it.
			final String[] layer = parts[1].split( ":", 2 );
			final File[] stores = new File( this.workspaces, layer[0] ).listFiles( File::isDirectory );
			for ( final File store : stores == null ? new File[0] : stores )
			{
				if ( new File( store, layer[1] ).isDirectory() )
				{
					target = new File( store, layer[1] + "/layer.xml" );
				}
			}
		}
		if ( ( target == null ) || !target.getParentFile().isDirectory() )
		{
			return 404;
		}
		Files.write( target.toPath(), body );
		return 200;
	}

}
