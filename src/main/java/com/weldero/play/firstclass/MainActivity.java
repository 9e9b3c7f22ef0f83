package com.weldero.play.firstclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;

/**
 * The app's start: a WebView showing the server page named by server_url, the FCWS bridge that the
 * page calls for the badge, file uploads and printing, and the action-bar refresh button.
 */
public class MainActivity extends Activity implements RefreshActionItem.RefreshActionListener
{
	private static final String TAG = "FCWS";

	/** A file shared in through FileUploadSink, kept until the page has given an upload url. */
	private static String	mPendingUploadPath;

	private WebView				mWebView;
	private RefreshActionItem	mRefreshActionItem;
	private String				mUploadUrl;

	public static void FCWSLog( String message )
	{
		Log.d( TAG, String.valueOf( message ) );
	}

	/**
	 * Keeps a shared file's path and brings MainActivity forward, which uploads it once it has an
	 * upload url.
	 */
	public static void NewUploadFilePath( String path, Context context )
	{
		mPendingUploadPath = path;
		Intent intent = new Intent( context, MainActivity.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( intent );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		MainActivityDelegate.mainActivity = this;

		mWebView = new WebView( this );
		mWebView.getSettings().setJavaScriptEnabled( true );
		mWebView.setWebViewClient( new WebViewClient() );
		mWebView.addJavascriptInterface( new FCWSInterface(), "FCWS" );
		setContentView( mWebView );

		mWebView.loadUrl( getString( R.string.server_url ) );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if ( mPendingUploadPath != null && mUploadUrl != null )
			uploadPendingFile();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.main, menu );
		MenuItem item = menu.findItem( R.id.menu_refresh );
		mRefreshActionItem = ( RefreshActionItem ) item.getActionView();
		mRefreshActionItem.setMenuItem( item );
		mRefreshActionItem.setRefreshActionListener( this );
		return true;
	}

	@Override
	public void onRefreshButtonClick( RefreshActionItem theActionItem )
	{
		mWebView.reload();
	}

	public boolean isImage( String name )
	{
		String type = URLConnection.guessContentTypeFromName( name );
		return type != null && type.startsWith( "image/" );
	}

	/**
	 * Uploads a file path, or a "fcws_uri"-prefixed content URI, to the url the page gave last,
	 * with the WebView's cookies for that url.
	 */
	public void uploadSelectedFile( String path )
	{
		String name;
		if ( path.startsWith( "fcws_uri" ) )
			name = Uri.parse( path.substring( "fcws_uri".length() ) ).getLastPathSegment();
		else
			name = new File( path ).getName();

		FileUploadTask task = new FileUploadTask();
		task.setActivity( this );
		task.execute( mUploadUrl, path, name, CookieManager.getInstance().getCookie( mUploadUrl ) );
	}

	public void tellWebViewUploadDone( String name )
	{
		callPage( "FCWSUploadDone", name );
	}

	public void notificationIDReceived( String token )
	{
		callPage( "FCWSNotificationID", token );
	}

	private void uploadPendingFile()
	{
		String path = mPendingUploadPath;
		mPendingUploadPath = null;
		uploadSelectedFile( path );
	}

	/** Calls the page's JavaScript function with one string argument, on the UI thread. */
	private void callPage( String function, String argument )
	{
		final String script = function + "(" + JSONObject.quote( argument ) + ");";
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				mWebView.evaluateJavascript( script, null );
			}
		});
	}

	/**
	 * The bridge the page calls as FCWS. The WebView calls it off the UI thread, so view work is
	 * posted to the UI thread.
	 */
	class FCWSInterface
	{
		@JavascriptInterface
		public void setBadge( final String text )
		{
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					if ( mRefreshActionItem == null )
						return;
					if ( TextUtils.isEmpty( text ) )
						mRefreshActionItem.hideBadge();
					else
						mRefreshActionItem.showBadge( text );
				}
			});
		}

		@JavascriptInterface
		public void uploadFile( final String url )
		{
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					mUploadUrl = url;
					if ( mPendingUploadPath != null )
						uploadPendingFile();
					else
						new FilePickerDialog().show( getFragmentManager(), "filePicker" );
				}
			});
		}

		@JavascriptInterface
		public void print( final String data )
		{
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					new WebViewPrinter().printHTML( data, mWebView.getUrl(), MainActivity.this );
				}
			});
		}

		@JavascriptInterface
		public boolean canPrint()
		{
			try
			{
				WebViewPrinter.canPrint();
				return true;
			}
			catch ( Throwable e )
			{
				return false;
			}
		}
	}
}
