/*
 * Uploads one file or content stream as a multipart/form-data POST in the background, behind a
 * progress dialog. The caller sets the activity, used for the dialog and the content resolver,
 * before execute, then passes the URL, source id, file name and cookie header. doInBackground
 * wraps the file bytes in a part header and trailer, opens the connection, streams everything,
 * reads the response and closes. onPostExecute dismisses the dialog and, on success, tells the web
 * view which file finished.
 */
package com.weldero.play.firstclass;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;

public class FileUploadTask extends AsyncTask<String, Void, Boolean>
{
	private MainActivity 	mActivity;
	private String			mDlgTitle;
	private ProgressDialog	mWaitDialog;
	private String			mFileName;
	private String			mUploadResponse;
	private String			mCookies;
	
	private String			mPreFilePostStr;
	private String			mPostFilePostStr;
	
	private String			delimiter;
	private String			boundary;
	
	private HttpURLConnection	conn;
	private OutputStream	outputStream;
	
	public FileUploadTask()
	{
		super();
		mDlgTitle = "Please wait...";
		delimiter = "--";
		// Makes the boundary distinct per task, as "FcA", the current milliseconds, then "FcA";
		// the request header and both body parts use this one value.
		boundary = "FcA" + Long.toString( System.currentTimeMillis() ) + "FcA";
	}
	
	public void setActivity( MainActivity activity )
	{
		mActivity = activity;
	}
	
	public void setDialogTitle( String dlgTitle )
	{
		mDlgTitle = dlgTitle;
	}
	
	/**
	 * The trailer closes the file part, adds a text field "filenames" holding the same name, and
	 * ends with the closing boundary, which carries the extra "--" suffix.
	 */
	private void makePrePostStreamBytes( String filename ) throws Exception
	{
		mPreFilePostStr = delimiter + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ filename
				+ "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n"
				+ "Content-Transfer-Encoding: binary\r\n"
				+ "\r\n";
		
		mPostFilePostStr = "\r\n" + delimiter + boundary + "\r\n"
				+ "Content-Type: text/plain" + "\r\n"
				+ "Content-Disposition: form-data; name=\"filenames\"\r\n\r\n"
				+ filename + "\r\n" + delimiter + boundary + delimiter + "\r\n";
	}
	
	private void connect( String urlString, int fileSize ) throws Exception
	{
		URL url = new URL( urlString );
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod( "POST" );
		conn.setDoInput( true );
		conn.setDoOutput( true );
		// Fixed-length mode is set only for a known positive size; a stream source passes -1 and
		// keeps the connection's default buffering.
		if ( fileSize > 0 )
			conn.setFixedLengthStreamingMode( fileSize );
		conn.setRequestProperty( "Connection", "Keep-Alive" );
		conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );
		conn.setRequestProperty( "Cookie", mCookies );
		conn.connect();
		
		outputStream = conn.getOutputStream();
	}
	
	private void sendFile( File f ) throws Exception
	{
		FileInputStream inputStream = new FileInputStream( f );
    
		int bytesRead;
		int maxBufferSize = 1024 * 8;
		byte[] buffer = new byte[maxBufferSize];
    
		try
		{
			// Copies in 8 KB chunks until read reports end of stream.
			while ( (bytesRead = inputStream.read( buffer ) ) > 0 )
			{
				outputStream.write( buffer, 0, bytesRead );
			}
		} finally
		{
			inputStream.close();
		}
	}
	
	private void sendUri( Uri uri ) throws Exception
	{
		InputStream inputStream = mActivity.getContentResolver().openInputStream( uri );
		
		int bytesRead;
		int maxBufferSize = 1024 * 8;
		byte[] buffer = new byte[maxBufferSize];
		
		try
		{
			while ( (bytesRead = inputStream.read( buffer ) ) > 0 )
			{
				outputStream.write( buffer, 0, bytesRead );
			}
		} finally
		{
			inputStream.close();
		}
	}
	
	private void disconnect() throws Exception
	{
		outputStream.close();
		
		conn.disconnect();
	}
	
	@Override
	protected Boolean doInBackground( String... params )
	{
		try
		{
			if ( params.length < 4 )
				throw new InvalidParameterException( "File Upload Request missing parameters!" );
			
			String urlString = params[0];
			String id = params[1];
			mFileName = params[2];
			mCookies = params[3];
			
			makePrePostStreamBytes( mFileName );
			
			File f = null;
			Uri uri = null;
			// Ids with the "fcws_uri" prefix carry a content URI after it; any other id is a file
			// path.
			if ( id.startsWith( "fcws_uri" ) )
			{
				uri = Uri.parse( id.substring( "fcws_uri".length() ) );
			}
			else
			{
				f = new File( id );
			}
			
			int fixedSize = -1;
			if ( f != null )
			{
				// Must equal the bytes actually written: a 200-byte header, a 1000-byte file and a
				// 150-byte trailer give 1350. It uses the same getBytes() calls as the writes
				// below, so the counts agree.
				fixedSize = mPreFilePostStr.getBytes().length + (int)f.length() + mPostFilePostStr.getBytes().length;
			}
			
			connect( urlString, fixedSize );
			
    		outputStream.write( mPreFilePostStr.getBytes() );

	    	if ( f != null )
				sendFile( f );
	    	else if ( uri != null )
	    		sendUri( uri );
    		
    		outputStream.write( mPostFilePostStr.getBytes() );
    		
			// Reading the response completes the request, so message and code are taken before
			// disconnect closes the streams. The status then passes only when integer division by
			// 100 gives 2, e.g. 204 passes and 302 does not.
			mUploadResponse = conn.getResponseMessage();
			int status = conn.getResponseCode();
    		
			disconnect();
			
			// Only a 2xx answer is a finished upload.
			if ( status / 100 != 2 )
				throw new IOException( "File upload failed with response: " + status + " " + mUploadResponse );
			
		} catch( Exception e )
    	{
			e.printStackTrace();
			MainActivity.FCWSLog( e.getMessage() );
			// Any failure, including a non-2xx status, ends here; the connection is dropped if it
			// was opened and the task reports false.
			if ( conn != null )
				conn.disconnect();
			return false;
    	}

    	return true;
	}
	
    @Override
    protected void onPreExecute()
    {
    	// Requires setActivity before execute, since the dialog is attached to mActivity.
    	mWaitDialog = ProgressDialog.show(mActivity, "", mDlgTitle, true);
    }
    
    @Override
    protected void onPostExecute( Boolean success )
    {
    	if ( mWaitDialog != null )
    	{
    		mWaitDialog.dismiss();
    		mWaitDialog = null;
    	}
    	
    	// A failure is only logged in doInBackground; the web view is told about successful
    	// uploads only.
    	if ( success )
    	{
			MainActivity.FCWSLog( "File upload with response: " + mUploadResponse );
			mActivity.tellWebViewUploadDone( mFileName );
    	}
    }
}
