/*
 * Drives MainActivity under Robolectric and checks its start-up, the refresh button, the badge the
 * page sets through the FCWS bridge, the badge's style attributes, and printing through the
 * bridge. The static helpers start an activity and then dig the WebView, the bridge, the
 * RefreshActionItem and its BadgeView out of the view tree; the other test classes reuse start,
 * webViewOf and bridgeOf. PrintingWebViewShadow records into static fields that the print test
 * resets and reads, so they hold only the latest load and job name.
 */
package com.weldero.play.firstclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The app's start, as the README runs it, the refresh button and badge, and printing. */
@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
	static MainActivity start()
	{
		// setup() takes the activity through create, start and resume and makes it visible, so
		// onCreate has already built the WebView and asked it to load the page.
		return Robolectric.buildActivity( MainActivity.class ).setup().get();
	}

	static WebView webViewOf( MainActivity activity )
	{
		// MainActivity passes the bare WebView to setContentView, so it is the first and only
		// child of the content frame.
		return ( WebView ) ( ( ViewGroup ) activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
	}

	static MainActivity.FCWSInterface bridgeOf( MainActivity activity )
	{
		// The shadow returns the object that onCreate registered under "FCWS", which is an
		// FCWSInterface, so the tests can call the bridge as the page would.
		return ( MainActivity.FCWSInterface ) shadowOf( webViewOf( activity ) ).getJavascriptInterface( "FCWS" );
	}

	/** BadgeView puts the button in a frame and itself above it. */
	static BadgeView badgeOf( RefreshActionItem item )
	{
		// BadgeView's constructor moves its target into a new FrameLayout and adds itself as that
		// frame's second child. Once a badge exists, the button's parent is therefore the frame.
		ViewGroup frame = ( ViewGroup ) item.findViewById( R.id.refresh_button ).getParent();
		// While no badge has been made, the button's parent is still the item itself, and null is
		// returned.
		return frame == item ? null : ( BadgeView ) frame.getChildAt( 1 );
	}

	static RefreshActionItem find( View view )
	{
		// Depth-first search from the decor view, because the action view lives in the action bar
		// rather than under the content frame; it returns the first match or null.
		if ( view instanceof RefreshActionItem )
			return ( RefreshActionItem ) view;
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ )
			{
				RefreshActionItem found = find( ( ( ViewGroup ) view ).getChildAt( i ) );
				if ( found != null )
					return found;
			}
		return null;
	}

	@Test
	public void startShowsServerPageWithBridge()
	{
		MainActivity activity = start();

		assertSame( activity, MainActivityDelegate.mainActivity );
		WebView webView = webViewOf( activity );
		assertTrue( webView.getSettings().getJavaScriptEnabled() );
		// The only load that onCreate makes is the server_url string, so this is the last loaded
		// url.
		assertEquals( "http://127.0.0.1:8080/", shadowOf( webView ).getLastLoadedUrl() );
		assertNotNull( bridgeOf( activity ) );
		assertNotNull( activity.getActionBar() );
	}

	@Test
	public void refreshButtonReloadsAndPageSetsBadge()
	{
		MainActivity activity = start();
		// The options menu is not yet built when setup returns, so the main looper is drained
		// before the RefreshActionItem is searched for.
		shadowOf( Looper.getMainLooper() ).runToEndOfTasks();
		RefreshActionItem item = find( activity.getWindow().getDecorView() );

		// The click reaches onRefreshButtonClick through the listener that onCreateOptionsMenu
		// registered, and that reloads the WebView exactly once.
		item.findViewById( R.id.refresh_button ).performClick();
		assertEquals( 1, shadowOf( webViewOf( activity ) ).getReloadInvocations() );

		MainActivity.FCWSInterface bridge = bridgeOf( activity );
		// The test runs on the main thread, where runOnUiThread runs its Runnable at once. The
		// badge is therefore in place without idling; non-empty text goes to showBadge.
		bridge.setBadge( "3" );
		BadgeView badge = badgeOf( item );
		assertEquals( "3", badge.getText().toString() );
		assertEquals( View.VISIBLE, badge.getVisibility() );
		assertTrue( item.isBadgeVisible() );

		// Showing the same text while the badge is already visible leaves it visible.
		bridge.setBadge( "3" );
		assertEquals( View.VISIBLE, badge.getVisibility() );

		// TextUtils.isEmpty is true for an empty string, so the bridge calls hideBadge.
		bridge.setBadge( "" );
		assertEquals( View.GONE, badge.getVisibility() );
		assertFalse( item.isBadgeVisible() );

		// The same text again after a hide shows the badge again.
		bridge.setBadge( "3" );
		assertEquals( View.VISIBLE, badge.getVisibility() );
		assertEquals( "3", badge.getText().toString() );
		// After the hide, the same BadgeView is reused rather than a second frame being wrapped
		// around the button.
		assertSame( badge, badgeOf( item ) );
	}

	@Test
	public void badgeTakesStyleAttributesButKeepsItsOwnColourForWhite()
	{
		MainActivity activity = start();
		// The attribute set stands in for inflated XML. In BadgeView's POSITION_GRAVITY,
		// bottom_left is index 2, which gives BOTTOM|LEFT as checked below.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute( R.attr.rai_badge_bgColor, "#FF00FF00" )
				.addAttribute( R.attr.rai_badge_position, "bottom_left" ).build();
		RefreshActionItem item = new RefreshActionItem( activity, attrs );
		// showBadge with no argument gives the text "!".
		item.showBadge();

		BadgeView badge = badgeOf( item );
		assertEquals( "!", badge.getText().toString() );
		// An alpha of FF with only the green channel at FF equals Color.GREEN.
		assertEquals( Color.GREEN, ( ( ColorDrawable ) badge.getBackground() ).getColor() );
		assertEquals( Gravity.BOTTOM | Gravity.LEFT, ( ( FrameLayout.LayoutParams ) badge.getLayoutParams() ).gravity );

		// BadgeView sets its text to white, and here the test requires that a white bgColor is not
		// used as the badge background.
		RefreshActionItem white = new RefreshActionItem( activity, Robolectric.buildAttributeSet()
				.addAttribute( R.attr.rai_badge_bgColor, "#FFFFFFFF" ).build() );
		white.showBadge( "1" );
		int colour = ( ( ColorDrawable ) badgeOf( white ).getBackground() ).getColor();
		assertTrue( colour != Color.WHITE );
	}

	/** Records the WebView that loads data, and the print job name its adapter is made with. */
	@Implements( WebView.class )
	public static class PrintingWebViewShadow extends ShadowWebView
	{
		/**
		 * These are static so the test can read them after the printing code has made a WebView of
		 * its own.
		 */
		static PrintingWebViewShadow sLastLoaded;
		static String sJobName;

		@RealObject WebView mRealWebView;

		@Implementation
		@Override
		protected void loadDataWithBaseURL( String baseUrl, String data, String mimeType, String encoding, String historyUrl )
		{
			// Calling super keeps getLastLoadDataWithBaseURL recording the data and base url.
			super.loadDataWithBaseURL( baseUrl, data, mimeType, encoding, historyUrl );
			sLastLoaded = this;
		}

		@Implementation
		protected PrintDocumentAdapter createPrintDocumentAdapter( String name )
		{
			sJobName = name;
			// Returning null means no real print adapter is made; the job name is all the test
			// reads.
			return null;
		}
	}

	@Test
	@Config( shadows = PrintingWebViewShadow.class )
	public void pagePrintsDecodedHtml()
	{
		MainActivity activity = start();
		MainActivity.FCWSInterface bridge = bridgeOf( activity );
		// canPrint is true only when WebViewPrinter.canPrint returns without throwing.
		assertTrue( bridge.canPrint() );

		PrintingWebViewShadow.sLastLoaded = null;
		// An empty print string makes no WebView load any data.
		bridge.print( "" );
		assertNull( PrintingWebViewShadow.sLastLoaded );

		// The page sends URL-encoded HTML, with + for spaces, and the printed WebView receives it
		// decoded.
		bridge.print( "%3Ch1%3EBill+%26+co%3C%2Fh1%3E" );
		PrintingWebViewShadow printer = PrintingWebViewShadow.sLastLoaded;
		// Printing uses a separate WebView, not the one showing the page.
		assertNotSame( webViewOf( activity ), printer.mRealWebView );
		assertEquals( "<h1>Bill & co</h1>", printer.getLastLoadDataWithBaseURL().data );
		// The base url is the page's current url from mWebView.getUrl(), so relative references in
		// the printed HTML resolve as they do on the page.
		assertEquals( "http://127.0.0.1:8080/", printer.getLastLoadDataWithBaseURL().baseUrl );

		// The print job is made when the printing WebView's client sees the page finish, which the
		// test triggers by hand.
		printer.getWebViewClient().onPageFinished( printer.mRealWebView, "http://127.0.0.1:8080/" );
		assertEquals( "First Class Document", PrintingWebViewShadow.sJobName );
		boolean printed = false;
		// FCWSLog writes under the tag "FCWS", so the success message is looked for there.
		for ( ShadowLog.LogItem log : ShadowLog.getLogsForTag( "FCWS" ) )
			printed |= log.msg.equals( "Created a print job." );
		assertTrue( printed );
	}
}
