/*
 * Provides a themed ListView with the fancy_selector drawable as its selector and a background
 * that defaults to the transparent color 0. setUp runs after super.layoutChildren and before
 * onDraw, so rows are laid out once at the old size before the measured height is applied through
 * setLayoutParams, which requests another layout. Full-height resizing stays off until
 * setResizeToFullHeight(true) is called.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ManticListViewWithSections extends ListView 
{
	private static final String TAG = "ManticListViewWithSections";

	public boolean resized = false;
	private ViewGroup.LayoutParams params;
	private boolean setup = false;
	private boolean populated = false;
	private int old_count = 0;
    private int bgColor = 0;
	private int dividerHeightToUse = 2;
	private int dividerColor = VersionTheme.nullColor;
	private boolean dividerColorSet = false;
    
	private int heightOfList;
	/**
	 * Every constructor leaves this false, either by default or by assignment, so resizing must be
	 * enabled explicitly.
	 */
	private boolean resizeToFullHeight;
	private int heightOfFooter = 0;
	private VersionTheme theme;


	public ManticListViewWithSections(Context context) {
		super( context );

		this.setSelector( R.drawable.fancy_selector );
		this.heightOfFooter = 0;

		this.setCacheColorHint( 0 );
	}

	public ManticListViewWithSections(Context context, AttributeSet attrs) {
		super(context, attrs);


		this.setSelector( R.drawable.fancy_selector );
		this.heightOfFooter = 0;
		this.heightOfList = 0;
		this.resizeToFullHeight = false;

		this.setCacheColorHint( 0 );
	}

	public ManticListViewWithSections(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);


		this.setSelector( R.drawable.fancy_selector );
		this.heightOfFooter = 0;
		this.heightOfList = 0;
		this.resizeToFullHeight = false;

		this.setCacheColorHint( 0 );
	}

	public int getHeightOfFooter() {
		return heightOfFooter;
	}

	public void setHeightOfFooter(int heightOfFooter) {
		this.heightOfFooter = heightOfFooter;
	}

	public VersionTheme getTheme() { return this.theme; }
	public void setBgColor(int color){this.bgColor=color;}
	/**
	 * A color from setDividerColor wins over the theme: nullColor gives a transparent zero-height
	 * divider, and other colors use dividerHeightToUse. Otherwise the theme's separator is drawn 2
	 * high, or the divider is hidden when the theme has nullColor.
	 */
	public void setTheme( VersionTheme theme, boolean busyScreen ) {
		this.theme = theme;
		this.setBackgroundColor( this.bgColor );
		if(dividerColorSet) {
			if(this.dividerColor != VersionTheme.nullColor) {
				this.setDivider(new ColorDrawable( this.dividerColor ) );
				this.setDividerHeight( this.dividerHeightToUse );
			}
			else {
				this.setDivider(new ColorDrawable(theme.getTransparentBackColor() ) );
				this.setDividerHeight( 0 );
			}
		}
		else {
			if (theme.getSeparatorColor() != VersionTheme.nullColor) {
				this.setDivider(new ColorDrawable(theme.getSeparatorColor()));
				this.setDividerHeight(2);
			} else {
				this.setDivider(new ColorDrawable(theme.getTransparentBackColor()));
				this.setDividerHeight(0);
			}
		}
		this.setDrawSelectorOnTop( false );
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		this.setUp();
		this.setup = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		this.setUp();
		this.setup = true;
		super.onDraw( canvas );
	}

	public boolean isResizeToFullHeight() {
		return resizeToFullHeight;
	}

	public void setResizeToFullHeight( boolean resizeToFullHeight ) {
		this.resizeToFullHeight = resizeToFullHeight;
	}

	// grows the list to the summed height of all its rows so it does not scroll by itself
	private void setUp() {
		// The adapter's count is read whenever resizing is on and not yet done. When a height is
		// stored and the count is unchanged, resized stays false and the check repeats on the next
		// pass.
		if( this.resizeToFullHeight && !resized && ( heightOfList == 0 || getAdapter().getCount() != old_count ) ) {
			old_count = getAdapter().getCount();
			if( old_count > 0 ) {
				params = getLayoutParams();
				heightOfList = 0;
				int realCount = 0;
				for( int i = 0; i < old_count; i++ ) {
					View temp = getAdapter().getView( i, null, this );
					if( temp != null ) {
						realCount++;
						// Unspecified measure specs let each row report the height it wants with
						// no width limit.
						temp.measure( 0, 0 );
						Utils.error("ManticMenuListView", "height of " + i + " = " + temp.getMeasuredHeight());
						heightOfList += temp.getMeasuredHeight();
					}
				}
				old_count = realCount;
				// Divider height is added once per non-null row, e.g. 4 rows of 50 with dividers
				// of 2 give 208, plus heightOfFooter when a footer is present.
				heightOfList += getDividerHeight() * old_count;
				if( this.getFooterViewsCount() > 0 )
					heightOfList += heightOfFooter;

				params.height = heightOfList;
				this.setLayoutParams( params );
			}
			// This is set even for an empty adapter, so an empty list is not measured again unless
			// resized is cleared.
			resized = true;
		}
	}
	public int getDividerHeightToUse() { return dividerHeightToUse; }
	public void setDividerHeightToUse(int dividerHeightToUse) { this.dividerHeightToUse = dividerHeightToUse; }
	public void setDividerColor( int color ) { this.dividerColor = color; this.dividerColorSet = true; }

}
