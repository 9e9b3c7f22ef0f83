package com.weldero.play.firstclass;

// Holds the MainActivity instance so NotifyIntentService can call back into it.
public class MainActivityDelegate
{
	/**
	 * Static, so the messaging service can reach the activity; a token that arrives before it is
	 * set is not handed on.
	 */
	static MainActivity	mainActivity;
}
