/*
 * Checks how NotifyIntentService handles push messages and new push tokens, with
 * MainActivityTest.start providing a live MainActivity. One test counts the notifications posted
 * for a message without an "alert" value and for one with it, then checks the title, text, sound
 * and tap target. The other test checks that a token which arrives while an activity exists
 * reaches the page as the JSON-quoted argument of a JavaScript call.
 */
package com.weldero.play.firstclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages and the push token. */
@RunWith( RobolectricTestRunner.class )
public class NotifyIntentServiceTest
{
	@Test
	public void messageWithAlertPostsOneNotificationAndEmptyOneNone()
	{
		MainActivityTest.start();
		NotifyIntentService service = Robolectric.setupService( NotifyIntentService.class );
		ShadowNotificationManager notifications = shadowOf( ( NotificationManager ) RuntimeEnvironment
				.getApplication().getSystemService( Context.NOTIFICATION_SERVICE ) );

		// A RemoteMessage built on an empty bundle carries no alert, so nothing is posted.
		service.onMessageReceived( new RemoteMessage( new Bundle() ) );
		assertEquals( 0, notifications.size() );

		Bundle data = new Bundle();
		data.putString( "alert", "Your table is ready" );
		service.onMessageReceived( new RemoteMessage( data ) );

		assertEquals( 1, notifications.size() );
		Notification notification = notifications.getAllNotifications().get( 0 );
		assertEquals( "First Class", notification.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "Your table is ready", notification.extras.getString( Notification.EXTRA_TEXT ) );
		// Pinning R.raw.notify's id lets the sound uri be compared as a literal built from the
		// package name and that id.
		assertEquals( R.raw.notify, 2131492864 );
		assertEquals( "android.resource://com.weldero.play.firstclass/2131492864", notification.sound.toString() );
		// Tapping the notification opens MainActivity.
		assertEquals( MainActivity.class.getName(),
				shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );
	}

	@Test
	public void newTokenReachesThePage()
	{
		// A token that arrives before any MainActivity has started is dropped, not a crash.
		MainActivityDelegate.mainActivity = null;
		Robolectric.setupService( NotifyIntentService.class ).onNewToken( "early" );

		MainActivity activity = MainActivityTest.start();
		NotifyIntentService service = Robolectric.setupService( NotifyIntentService.class );

		service.onNewToken( "tok\"en-1" );
		// Runs any work still queued on the main looper before the WebView's last script is read.
		shadowOf( Looper.getMainLooper() ).idle();

		String script = shadowOf( MainActivityTest.webViewOf( activity ) ).getLastEvaluatedJavascript();
		// JSONObject.quote escapes the inner quote, so the script holds the token as one string
		// literal whose embedded quote cannot end the string early.
		assertTrue( script, script.contains( "(\"tok\\\"en-1\")" ) );
	}
}
