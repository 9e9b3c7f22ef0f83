/*
 * Prints an HTML string by loading it into an off-screen WebView and, once the page finishes,
 * handing that view to the system PrintManager. The static block makes loading this class fail
 * where android.print.PrintManager is absent.
 */
package com.weldero.play.firstclass;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewPrinter
{
	private String		mBaseUrl;
	private WebView		mWebView;
	private MainActivity	mActivity;

	/**
	 * Has an empty body; calling it loads the class, so a failed static check surfaces here as an
	 * ExceptionInInitializerError.
	 */
	public static void canPrint()
	{
		/* Calling this forces the class, and its PrintManager check, to load. */
	}

	static {
		try
		{
			Class.forName("android.print.PrintManager");
		}
		catch (Exception e) 
		{
			throw new RuntimeException( e );
		}
	}

	public void printHTML( String data, String baseUrl, MainActivity activity )
	{
		mBaseUrl = baseUrl;

		String htmlData;

		// Empty data prints nothing; non-empty data is URL-decoded as UTF-8 first.
		if ( data.length() > 0 )
		{
			try
			{
				htmlData = URLDecoder.decode( data, "UTF-8" );
			}
			catch( UnsupportedEncodingException e )
			{
				MainActivity.FCWSLog( "printHTML -> unsupported encoding exception" );
				return;
			}

			mActivity = activity;

			// Kept in a field so the view stays referenced until onPageFinished, which drops it
			// after starting the job.
			mWebView = new WebView( mActivity );
			mWebView.setWebViewClient( new WebViewClient() {

				public boolean shouldOverrideUrlLoading( WebView view, String url )
				{
					return false;
				}

				@Override
				public void onPageFinished( WebView view, String url )
				{
					MainActivity.FCWSLog( "initiating web view print" );

					createWebPrintJob( view );

					mWebView = null;
				}
			});

			// Load an HTML string
			mWebView.loadDataWithBaseURL(  mBaseUrl, htmlData,"text/HTML", "UTF-8", null);
		}
	}

	private void createWebPrintJob( WebView webView )
	{
		PrintDocumentAdapter printAdapter;
		PrintJob printJob;

		// Get a print manager instance
		PrintManager printManager = ( PrintManager ) mActivity.getSystemService( Context.PRINT_SERVICE );

		// The job name is the app name followed by " Document".
		String jobName = mActivity.getString( R.string.app_name ) + " Document";

		// Get a print adapter instance
		printAdapter = webView.createPrintDocumentAdapter( jobName );

		// Create a print job with name and adapter instance
		printJob = printManager.print( jobName, printAdapter,
				new PrintAttributes.Builder().build() );

		MainActivity.FCWSLog( "Created a print job." );
	}
}
