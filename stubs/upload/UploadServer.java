package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the app's upload server, which cannot be had here: an HTTP server on a loopback
 * port that saves the file part of each multipart/form-data POST to /upload under its filename in
 * a folder and answers 200 OK (400 when the body holds no file part, 404 for other paths). Start
 * it alone with java stubs/upload/UploadServer.java PORT FOLDER.
 */
public class UploadServer
{
	private final HttpServer	mServer;
	private final File			mFolder;
	private volatile String		mLastCookie;

	public UploadServer( int port, File folder ) throws IOException
	{
		mFolder = folder;
		mServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		mServer.createContext( "/upload", this::handle );
		mServer.start();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	/** The Cookie header of the last request. */
	public String getLastCookie()
	{
		return mLastCookie;
	}

	public void stop()
	{
		mServer.stop( 0 );
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		mLastCookie = exchange.getRequestHeaders().getFirst( "Cookie" );
		String type = String.valueOf( exchange.getRequestHeaders().getFirst( "Content-Type" ) );
		int status = 400;
		int at = type.indexOf( "boundary=" );
		if ( "POST".equals( exchange.getRequestMethod() ) && at >= 0 )
		{
			try ( InputStream in = exchange.getRequestBody() )
			{
				byte[] delimiter = ( "\r\n--" + type.substring( at + 9 ) ).getBytes( StandardCharsets.ISO_8859_1 );
				byte[] body = concat( "\r\n".getBytes( StandardCharsets.ISO_8859_1 ), in.readAllBytes() );
				if ( saveFilePart( body, delimiter ) )
					status = 200;
			}
		}
		exchange.sendResponseHeaders( status, -1 );
		exchange.close();
	}

	/** Saves the first part whose headers name a filename; true when one was saved. */
	private boolean saveFilePart( byte[] body, byte[] delimiter ) throws IOException
	{
		int start = indexOf( body, delimiter, 0 );
		while ( start >= 0 )
		{
			int headersEnd = indexOf( body, "\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 ), start );
			int next = indexOf( body, delimiter, start + delimiter.length );
			if ( headersEnd < 0 || next < 0 )
				return false;
			String headers = new String( body, start, headersEnd - start, StandardCharsets.UTF_8 );
			int nameAt = headers.indexOf( "filename=\"" );
			if ( nameAt >= 0 && next > headersEnd )
			{
				String name = new File( headers.substring( nameAt + 10, headers.indexOf( '"', nameAt + 10 ) ) ).getName();
				try ( FileOutputStream out = new FileOutputStream( new File( mFolder, name ) ) )
				{
					out.write( body, headersEnd + 4, next - headersEnd - 4 );
				}
				return true;
			}
			start = next;
		}
		return false;
	}

	private static int indexOf( byte[] data, byte[] pattern, int from )
	{
		for ( int i = from; i <= data.length - pattern.length; i++ )
		{
			if ( Arrays.equals( data, i, i + pattern.length, pattern, 0, pattern.length ) )
				return i;
		}
		return -1;
	}

	private static byte[] concat( byte[] first, byte[] second )
	{
		byte[] all = Arrays.copyOf( first, first.length + second.length );
		System.arraycopy( second, 0, all, first.length, second.length );
		return all;
	}

	public static void main( String[] args ) throws IOException
	{
		File folder = new File( args[1] );
		folder.mkdirs();
		new UploadServer( Integer.parseInt( args[0] ), folder );
	}
}
