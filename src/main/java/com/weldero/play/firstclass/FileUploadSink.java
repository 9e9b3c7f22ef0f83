/*
 * Receives files shared from other apps: for an ACTION_SEND intent carrying EXTRA_STREAM, it turns
 * the stream URI into a file path and passes that to MainActivity.NewUploadFilePath, then finishes
 * at once without showing anything.
 */
package com.weldero.play.firstclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class FileUploadSink extends Activity
{
	/**
	 * Prefers the MediaStore DATA column, which holds a file path for indexed media; otherwise
	 * returns the URI's own path, and null only when both are absent.
	 */
	private String parseUriToFilename( Uri uri )
	{
		String filePath = uri.getPath();
		String mediaPath = null;
		
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor mediaCursor = managedQuery( uri, projection, null, null, null );
		if ( mediaCursor != null )
		{
			int columnIndex = mediaCursor.getColumnIndex( MediaStore.Images.Media.DATA );
			if ( columnIndex >= 0 && mediaCursor.moveToFirst() )
				mediaPath = mediaCursor.getString( columnIndex );
		}
		
		if ( mediaPath != null )
			return mediaPath;
		
		if ( filePath != null )
			return filePath;
		
		return null;
	}
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        
        if ( Intent.ACTION_SEND.equals(intent.getAction())
        		&& bundle.containsKey( Intent.EXTRA_STREAM ) )
        {
        	Uri fileUri = (Uri) bundle.getParcelable( Intent.EXTRA_STREAM );
        	String filePath = parseUriToFilename( fileUri );
        	
        	Context context = getApplicationContext();

        	if ( filePath != null )
        		MainActivity.NewUploadFilePath( filePath, context );
        }
        
        // Finishes for every intent, matched or not, so this activity never stays open.
        finish();
    }
}
