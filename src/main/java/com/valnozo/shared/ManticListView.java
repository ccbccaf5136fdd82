/*
 * Provides a ListView that applies theme colors to its background and dividers and can fix its own
 * height to the measured total of its rows. setTheme picks the divider. layoutChildren and onDraw
 * both call setUp before the framework's own work, so the height is set on the first pass that has
 * an adapter, and the resized flag then stops further measuring.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ManticListView extends ListView
{

	public boolean resized = false;
	private ViewGroup.LayoutParams params;
	private boolean setup = false;
	private boolean populated = false;
	private int old_count = 0;
	private int bgColor = Color.WHITE;
	private int dividerHeightToUse = 2;
	private int dividerColor = VersionTheme.nullColor;
	private boolean dividerColorSet = false;

	private int heightOfList;
	/**
	 * The constructors that take attributes turn this on; the one-argument constructor leaves it
	 * at false.
	 */
	private boolean resizeToFullHeight;
	private int heightOfFooter = 0;
	private VersionTheme theme;


	public ManticListView(Context context) {
		super(context);

		this.setCacheColorHint( 0 );
	}

	public ManticListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		heightOfList = 0;
		resizeToFullHeight = true;

		this.setCacheColorHint( 0 );
	}

	public ManticListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		heightOfList = 0;
		resizeToFullHeight = true;

		this.setCacheColorHint( 0 );
	}

	public int getHeightOfFooter() {
		return heightOfFooter;
	}

	public void setHeightOfFooter(int heightOfFooter) {
		this.heightOfFooter = heightOfFooter;
	}

	public VersionTheme getTheme() { return this.theme; }
	public void setBGColor( int bgColor ) { this.bgColor = bgColor; }
	public int getDividerHeightToUse() { return dividerHeightToUse; }
	public void setDividerHeightToUse(int dividerHeightToUse) { this.dividerHeightToUse = dividerHeightToUse; }

	/**
	 * A color given through setDividerColor wins over the theme: nullColor there gives a
	 * transparent, zero-height divider, and any other color uses dividerHeightToUse. Without such
	 * a color, the theme's separator is drawn 2 high, or the divider is transparent and
	 * zero-height when the theme has nullColor.
	 */
	public void setTheme( VersionTheme theme , boolean busyScreen) {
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
	public void setDividerColor( int color ) { this.dividerColor = color; this.dividerColorSet = true; }

	@Override
	protected void layoutChildren() {
		if(!setup || !populated) {
			setUp();
			setup = true;
		}
		super.layoutChildren();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(!setup || !populated) {
			setUp();
			setup = true;
		}
		super.onDraw(canvas);
	}

	public boolean isResizeToFullHeight() {
		return resizeToFullHeight;
	}

	public void setResizeToFullHeight( boolean resizeToFullHeight ) {
		this.resizeToFullHeight = resizeToFullHeight;
	}

	// grows the list to the summed height of all its rows so it does not scroll by itself
	public void setUp() {
		// With no adapter, resized stays false and a later pass tries again; an empty adapter sets
		// resized without changing the height. Setting the public resized back to false allows a
		// new measurement.
		if( this.resizeToFullHeight && !resized && getAdapter() != null ) {

			if( ( heightOfList == 0 ) || getAdapter().getCount() != old_count ) {
				old_count = getAdapter().getCount();
				if( old_count > 0 ) {
					params = getLayoutParams();
					heightOfList = 0;
					int realCount = 0;
					for( int i = 0; i < old_count; i++ ) {
						View temp = getAdapter().getView( i, null, ManticListView.this );
						if( temp != null ) {
							realCount++;
							// measure(0, 0) passes unspecified specs, so each row reports the
							// height it wants with no width limit.
							temp.measure( 0, 0 );
							Utils.error("ManticListView", "height of " + i + " = " + temp.getMeasuredHeight());
							heightOfList += temp.getMeasuredHeight();
						}
					}
					old_count = realCount;
					// One divider is added per non-null row, e.g. 3 rows of 100 with a divider
					// height of 2 give 306, plus heightOfFooter when any footer view exists.
					heightOfList += getDividerHeight() * old_count;
					if( this.getFooterViewsCount() > 0 )
						heightOfList += heightOfFooter;

					params.height = heightOfList;
					this.setLayoutParams( params );
				}
			}
			resized = true;
		}
	}

}
