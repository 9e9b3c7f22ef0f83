package com.weldero.play.firstclass;

// Holds the MainActivity instance so NotifyIntentService can call back into it.
public class MainActivityDelegate
{
	/**
	 * Static, so the messaging service can reach the activity; it must be set before a token
	 * arrives.
	 */
	static MainActivity	mainActivity;
}
