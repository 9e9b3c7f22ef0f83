/*
 * An action-bar style button in a FrameLayout that reports clicks to a RefreshActionListener and
 * can carry a small text badge. The constructor inflates the layout, wires the click and reads
 * style attributes for the badge and icon. The BadgeView is created on the first showBadge call
 * with those settings. mShowingProgress decides both the button's visibility and whether badge
 * changes are drawn.
 */
package com.weldero.play.firstclass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;


public class RefreshActionItem extends FrameLayout implements View.OnClickListener 
{
	private int	mBadgePosition;
	private	int	mBadgeTextStyle;
	private int mBadgeBackgroundColor = Color.WHITE;

	private ImageView				mRefreshButton;
	private BadgeView				mBadge;
	private RefreshActionListener	mRefreshButtonListener;
	private ProgressBar				mProgressIndicatorIndeterminate;

	private boolean					mShowingProgress;
	private boolean					mShowingBadge;

	private int mMax = 100;

	private int mProgress = 0;
	
    public interface RefreshActionListener {
        /**
         * Called when the refresh actionItem button is clicked.
         * 
         * @param theActionItem The RefreshActionItem which has been clicked.
         */
        public void onRefreshButtonClick(RefreshActionItem theActionItem);
    }

	public RefreshActionItem(Context context) {
		this(context, null);
	}

	public RefreshActionItem( Context context, AttributeSet attrs )
	{
		// Supplies the theme attribute as default style, so the three-argument constructor can
		// pick up theme-wide settings.
		this( context, attrs, R.attr.refreshActionItemStyle );
	}

	public RefreshActionItem( Context context, AttributeSet attrs, int defStyle )
	{
		// defStyle is used only for the attribute lookup below, not passed to the FrameLayout.
		super( context, attrs );

		LayoutInflater.from( context ).inflate( R.layout.rai__action_item,
				this );

		mRefreshButton = (ImageView) findViewById( R.id.refresh_button );
		mRefreshButton.setOnClickListener( this );

		updateChildrenVisibility();

		final TypedArray a = context.obtainStyledAttributes( attrs,
				R.styleable.RefreshActionItem, defStyle,
				R.style.Widget_RefreshActionItem_Dark);

		// Iterates only the attributes actually set, so unset ones keep the field defaults.
		final int n = a.getIndexCount();
		for ( int i = 0; i < n; i++ )
		{
			int attr = a.getIndex(i);
			
			switch ( attr )
			{
				case R.styleable.RefreshActionItem_rai_badge_bgColor:
					mBadgeBackgroundColor = a.getColor( attr, Color.WHITE );
					break;

				case R.styleable.RefreshActionItem_rai_badge_position:
					mBadgePosition = a.getInt( attr, 0 );
					break;

				case R.styleable.RefreshActionItem_rai_badge_textAppearance:
					mBadgeTextStyle = a.getResourceId( attr, 0 );
					break;

				case R.styleable.RefreshActionItem_rai_drawable:
					mRefreshButton.setBackgroundDrawable(a.getDrawable(attr));
					break;

				case R.styleable.RefreshActionItem_rai_icon:
					mRefreshButton.setImageDrawable(a.getDrawable(attr));
					break;
			}
		}

		// A TypedArray must be recycled once read.
		a.recycle();

	}
	
	public void setRefreshActionListener(RefreshActionListener listener) {
        mRefreshButtonListener = listener;
    }
	
	public void setMenuItem( MenuItem item )
	{
		if ( item.getIcon() != null )
			mRefreshButton.setImageDrawable( item.getIcon() );
	}

	public void showBadge() {
		showBadge("!");
	}
	
	public void showBadge( String aText ) {
		
		if ( mBadge != null )
		{
			// Same text as the badge already showing: nothing to redo.
			if ( mShowingBadge && mBadge.getText().toString().equals( aText ) )
			{
				return;
			}
		}
		
		// Otherwise the current badge is reset first; the single BadgeView is reused after its
		// first creation.
		hideBadge();

		if ( mBadge == null )
		{
			mBadge = new BadgeView( getContext(), mRefreshButton );
			mBadge.setBadgePosition(mBadgePosition);
			if (mBadgeTextStyle != 0)
			{
				mBadge.setTextAppearance(getContext(), mBadgeTextStyle);
			}
			// White is the field default, so it counts as no custom colour and BadgeView keeps its
			// own.
			if ( mBadgeBackgroundColor != Color.WHITE )
			{
				mBadge.setBadgeBackgroundColor( mBadgeBackgroundColor );
			}
		}

		mShowingBadge = true;
		mBadge.setText( aText );

		// While progress shows, only the text is stored and the badge is not drawn.
		if (!mShowingProgress)
			mBadge.show( true );
	}
	
	public void hideBadge() {
		if ( (mBadge != null) && mShowingBadge ) {

			// The flag clears even while progress shows, so isBadgeVisible reports false at once.
			mShowingBadge = false;

			if (!mShowingProgress) {
				mBadge.setText("0");
				mBadge.hide(true);
			}

		}
	}
	
	public boolean isBadgeVisible() {
		return (mBadge != null) && mShowingBadge;
	}
	
	private void updateChildrenVisibility() {

		if ( !mShowingProgress )
			mRefreshButton.setVisibility(View.VISIBLE);
		else
			mRefreshButton.setVisibility(View.GONE);
	}
	
    public synchronized int getMax() {
        return mMax;
    }

    /**
     * Negative values clamp to 0, and progress is pulled down to a smaller max: with progress 80,
     * setMax(50) leaves both at 50.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != mMax) {
            mMax = max;
            if (mProgress > mMax) {
                mProgress = mMax;
            }
        }
    }

	@Override
	public void onClick(View v) {
		
		if ( mRefreshButtonListener != null )
			mRefreshButtonListener.onRefreshButtonClick( this );

	}
}
