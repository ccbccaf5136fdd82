/*
 * Builds a compound button from the image_button layout, with an icon, one text label and a
 * clickable inner layout. Callers store values through the setters and then call applyValues,
 * which copies them onto the child views and colors them from the activity's theme. Construction
 * already runs applyValues once, before any setter has run, so at that point only the clickable
 * layout gets its back reference to this button. applyValues and ButtonTouchListener share the
 * theme and rect fields to swap the icon between its normal and pressed tints.
 */
package com.valnozo.shared;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

public class ManticImageButton extends LinearLayout
{
	protected ManticActivity activity;

	protected ImageView icon;
	protected TextView singleTextView;
	protected String singleText;
	protected String imageName;
    protected Drawable image;
	protected boolean imageIsShared = true;
	protected ManticClickableLayout clickableLayout;
	protected View.OnClickListener listener;
	/**
	 * 0 means no tint; 1 and 2 pick one of the theme's tint pairs, and adding 100 asks for the
	 * pressed variant, e.g. 1 becomes 101 while touched.
	 */
	protected int iconTintColor = 0;
	private String identifier;



	public ManticImageButton(Context context)
	{
		super(context);
		initializeViews( context );
	}

	public ManticImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews( context );
	}

	public ManticImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews( context );
	}

	private void initializeViews( Context context ) {
		LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.image_button, this );
		// Called directly so the child lookups and applyValues run right after inflation, before
		// any setter has stored a value.
		onFinishInflate();
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.icon = ( ImageView ) this.findViewById( R.id.icon );
		this.singleTextView = ( TextView) this.findViewById( R.id.singleTextView );
		this.clickableLayout = ( ManticClickableLayout) this.findViewById( R.id.clickableLayout );


		this.applyValues();
	}
    public void setImage(Drawable img){this.image = img;}
	public void setIconTintColor(int color){iconTintColor=color;}
	public void setSingleText( String text )
	{
		// Non-null text also becomes the identifier, so a setIdentifier call keeps its value only
		// if it comes after this one; null text leaves the identifier unchanged.
		this.singleText = text;
		if( text != null ) {
			this.identifier = text;
		}
	}

	public void setIdentifier( String id ) { this.identifier = id; }
	public void setActivity( ManticActivity act ){this.activity = act;}

	public String getSingleText() { return this.singleText; }
	private Rect rect;
	private VersionTheme theme = null;
	public void applyValues() {
        // Without an activity, the theme from an earlier call stays in use.
        if (activity != null)
            theme = this.activity.getVersionTheme();
        if (singleText != null && singleTextView != null) {
            this.singleTextView.setText(this.singleText);

            if (theme != null) {
				if(VersionConstants.sharedinstance().brand() == 12)
					singleTextView.setTextColor(theme.getTableCellLabel1Color());
				else {
					ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel1Color2(), theme.getTableCellLabel1ColorHighlighted2());
					this.singleTextView.setTextColor(csl);
				}
            }
        }
        if(image != null && icon != null) {
            this.icon.setImageDrawable(image);
		} else {
			if(icon != null && imageName != null && activity != null)
			{
                // Only an empty icon is loaded, so repeated applyValues calls do not fetch the
                // image again, while a failed load leaves the icon empty so the next call tries
                // again.
                if(icon.getDrawable() == null) {
                    Bitmap bm = null;

                    // a name without a path is a local or shared image, otherwise it is fetched from the web domain
                    if (imageName.indexOf("/") == -1) {
                        // Plain names pass !imageIsShared and wait up to 30000, ten times the 3000
                        // allowed for names with a path below.
                        bm = Utils.getImageFromLocalOrRemote(activity, imageName, "png", !imageIsShared, true, 30000);
                    } else {
                        bm = Utils.getRemoteImage(VersionConstants.sharedinstance().serverWebDomain() + imageName, 3000);
                    }

                    if (bm != null) {
                        icon.setImageBitmap(bm);
                    }
                }
			}
		}
		// The touch listener is installed only when the pressed tint differs from the normal one
		// for the chosen pair.
		if(iconTintColor > 0)
		{
			theme.setIconTintColor(icon, iconTintColor);
			if(iconTintColor == 1)
			{
				if(theme.getIconTintColor() != theme.getIconTintColorPressed()){
					clickableLayout.setOnTouchListener(new ButtonTouchListener());
				}
			}else if(iconTintColor == 2)
			{
				if(theme.getIconTintColor2() != theme.getIconTintColor2Pressed()) {
					clickableLayout.setOnTouchListener(new ButtonTouchListener());
				}
			}
		}

        this.clickableLayout.setImageButton(this);
        // The listener is attached only here, so setListener has to come before applyValues.
        if(this.listener != null && this.clickableLayout != null) {
            this.clickableLayout.setClickable( true );
            this.clickableLayout.setOnClickListener(this.listener);

        }
    }
	// switches the icon to its pressed tint while touched and back when released or dragged outside
	class ButtonTouchListener implements View.OnTouchListener
	{

		/**
		 * ACTION_DOWN records the view's bounds in parent coordinates and falls to the else
		 * branch, which applies the pressed tint. UP, CANCEL and HOVER_EXIT restore the normal
		 * tint. MOVE adds the view's x and y to the touch point, and if that point is outside the
		 * bounds it restores the normal tint: for a view 100 wide at x 50, a local x of 120 gives
		 * 170, which is past the right edge at 150. Returning false lets the click listener still
		 * receive the events.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				rect = new Rect( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
			}

			if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_UP)
			{
				theme.setIconTintColor(icon, iconTintColor);
			} else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if(rect != null)
				{
					if(!rect.contains(Math.round(v.getX() + event.getX()), Math.round(v.getY() + event.getY())))
					{
						theme.setIconTintColor(icon, iconTintColor);

					}
				}

			}
			else
			{
				theme.setIconTintColor(icon, iconTintColor + 100);
			}

			return false;
		}

	}
	public void setListener( View.OnClickListener listener ) { this.listener = listener; }
    public String getIdentifier() { return this.identifier; }
	public int getSize() { return 1; }

}
