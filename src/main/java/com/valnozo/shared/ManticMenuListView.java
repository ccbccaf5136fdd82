/*
 * Provides a ListView for menus, with transparent zero-height dividers and an optional height
 * fixed to the sum of its rows. layoutChildren and onDraw call setUp before the framework's own
 * work. Resizing stays off until setResizeToFullHeight(true) is called, and then happens once,
 * guarded by resized.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ManticMenuListView extends ListView 
{
	public boolean resized = false;
	private ViewGroup.LayoutParams params;
	private boolean setup = false;
	private boolean populated = false;
	private int old_count = 0;
    
	private int heightOfList;
	private boolean resizeToFullHeight;
	private int heightOfFooter = 0;
	private VersionTheme theme;


	public ManticMenuListView(Context context) {
		super( context );

		this.setCacheColorHint( 0 );
	}

	public ManticMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		heightOfList = 0;
		resizeToFullHeight = false;
        
		this.setCacheColorHint( 0 );
	}

	public ManticMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		heightOfList = 0;
		resizeToFullHeight = false;
        
		this.setCacheColorHint( 0 );
	}

    public int getHeightOfFooter() {
		return heightOfFooter;
	}

	public void setHeightOfFooter(int heightOfFooter) {
		this.heightOfFooter = heightOfFooter;
	}

	public VersionTheme getTheme() { return this.theme; }
	/**
	 * The divider is always the theme's transparent color at height 0, whatever separator color
	 * the theme defines.
	 */
	public void setTheme( VersionTheme theme, boolean busyScreen, int nv) {

		this.theme = theme;

		this.setDivider( new ColorDrawable(theme.getTransparentBackColor()) );
			this.setDividerHeight( 0 );
	
		this.setDrawSelectorOnTop( false );
 
	}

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
		// An adapter is needed once resizing is on, since its count is read here; an empty adapter
		// still sets resized.
		if( this.resizeToFullHeight && !resized ) {

			if( ( heightOfList == 0 ) || getAdapter().getCount() != old_count ) {
				old_count = getAdapter().getCount();
				if( old_count > 0 ) {
					params = getLayoutParams();
					heightOfList = 0;
					int realCount = 0;
					for( int i = 0; i < old_count; i++ ) {
						View temp = getAdapter().getView( i, null, ManticMenuListView.this );
						if( temp != null ) {
							realCount++;
							// Unspecified specs give each row the height it wants. The sum plus
							// one divider height per non-null row becomes the layout height, e.g.
							// 5 rows of 40 with the zero-height divider from setTheme give 200,
							// plus heightOfFooter if a footer exists.
							temp.measure( 0, 0 );
							heightOfList += temp.getMeasuredHeight();
						}
					}
					old_count = realCount;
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
