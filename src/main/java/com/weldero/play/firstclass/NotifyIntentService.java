/*
 * Receives Firebase Cloud Messaging traffic: an incoming message with data becomes a system
 * notification showing its "alert" text, and a new registration token is forwarded to the
 * MainActivity registered in MainActivityDelegate.
 */
package com.weldero.play.firstclass;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotifyIntentService extends FirebaseMessagingService
{
	private static final String TAG = NotifyIntentService.class.getSimpleName();

	public static final int NOTIFICATION_ID = 1;

	public NotifyIntentService()
	{
		Log.d( TAG, "NotifyIntentService: " );
	}

	@Override
	public void onMessageReceived( RemoteMessage message )
	{
		Intent fcmMessage = message.toIntent();
		Bundle extras = fcmMessage.getExtras();
		// Messages with no extras post nothing.
		if ( extras.isEmpty() == false )
		{
			sendNotification( extras.getString( "alert" ) );
		}
	}

	@Override
	public void onNewToken( String token )
	{
		// Tokens arriving while no activity is registered are dropped.
		if ( MainActivityDelegate.mainActivity != null )
			MainActivityDelegate.mainActivity.notificationIDReceived( token );
	}

	public void sendNotification( String message )
	{
		// The sound is this app's raw notify resource, addressed by package name and resource id.
		Uri soundUri = Uri.parse( "android.resource://com.weldero.play.firstclass/" + R.raw.notify );

		NotificationManager notificationManager;
		notificationManager = ( NotificationManager ) this
				.getSystemService( Context.NOTIFICATION_SERVICE );

		// Tapping the notification opens MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity( this, 0,
				new Intent( this, MainActivity.class ), 0 );

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);

		Notification notification = new NotificationCompat.Builder( this )
				.setSmallIcon( R.drawable.ic_launcher )
				.setContentIntent( contentIntent )
				.setContentTitle( getString( R.string.app_name ) )
				.setStyle( style )
				.setContentText( message )
				.setSound( soundUri )
				.build();
		// Reusing the fixed NOTIFICATION_ID means each new notification replaces the previous one
		// instead of stacking.
		notificationManager.notify( NOTIFICATION_ID, notification );
	}

}
