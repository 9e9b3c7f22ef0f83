package com.weldero.play.firstclass;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge drawn over a target view. The target is put in a FrameLayout at its own place
 * in its parent, and the badge sits above it there, hidden until show().
 */
public class BadgeView extends TextView
{
	/** Gravity for each rai_badge_position value: top_right, top_left, bottom_left, bottom_right, center. */
	private static final int[] POSITION_GRAVITY = { Gravity.TOP | Gravity.RIGHT,
			Gravity.TOP | Gravity.LEFT, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };

	private static final int DEFAULT_BACKGROUND_COLOR = Color.rgb( 0xCC, 0x22, 0x22 );

	public BadgeView( Context context, View target )
	{
		super( context );
		setGravity( Gravity.CENTER );
		setTextColor( Color.WHITE );
		setPadding( 8, 0, 8, 0 );
		setBadgeBackgroundColor( DEFAULT_BACKGROUND_COLOR );
		setVisibility( View.GONE );

		ViewGroup parent = ( ViewGroup ) target.getParent();
		int index = parent.indexOfChild( target );
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		parent.removeView( target );

		FrameLayout container = new FrameLayout( context );
		parent.addView( container, index, targetParams );
		container.addView( target );
		container.addView( this, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, POSITION_GRAVITY[0] ) );
	}

	public void setBadgePosition( int position )
	{
		FrameLayout.LayoutParams params = ( FrameLayout.LayoutParams ) getLayoutParams();
		params.gravity = POSITION_GRAVITY[position];
		setLayoutParams( params );
	}

	public void setBadgeBackgroundColor( int color )
	{
		setBackgroundColor( color );
	}

	public void show( boolean animate )
	{
		setVisibility( View.VISIBLE );
	}

	public void hide( boolean animate )
	{
		setVisibility( View.GONE );
	}
}
