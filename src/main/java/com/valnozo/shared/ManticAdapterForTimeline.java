/*
 * Binds timeline rows for a SimpleAdapter-backed ListView by overriding the text and image binding
 * hooks and turning special string values into backgrounds, visibility, colours, icons and click
 * handling. setViewText treats one text field as a selector for the row's background drawable and
 * hides empty section headers. When a theme is set, it also colours headers and labels before the
 * base class writes the text. setViewImage reads each image value as a keyword, a prefixed image
 * name or URL, or a drawable resource name. It also wires the calendar button to the activity,
 * tints icons, and in app-in-app mode gives the enclosing background a pressed/normal colour list.
 * The setters store state that is read on every later bind, so rows bound before a setter call
 * keep their old look.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ManticAdapterForTimeline extends SimpleAdapter {

	// Special adapter for the timeline - you can set different colours for
	// the header and for the icons

	private ActivityTimeline activity;
	private Context context;
	private VersionTheme theme;
	private ListView listView;
	/**
	 * Tint colours are applied only when greater than zero, so the default 0 leaves icons
	 * untinted.
	 */
	private int iconTintColor=0;
	private int iconTintColorFaded=0;
	/**
	 * Picks one of three theme header colours in setViewText; any value other than 0, 1 or 2
	 * leaves the header colour unchanged.
	 */
	private int headerStyle=0;
	private ImageView.ScaleType scaleType=ImageView.ScaleType.CENTER_CROP;

	/**
	 * The ListView is kept so a calendar-button click can be mapped back to a row position, and
	 * the activity both receives those clicks and is used to load images.
	 */
	public ManticAdapterForTimeline(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, ActivityTimeline activity, ListView listView,
			VersionTheme theme) {
		super(context, data, resource, from, to);
		this.activity = activity;
		this.theme = theme;
		this.context = context;
		this.listView = listView;
	}

	// set icon tint for unfaded icons
	public void setIconTintColor(int ic) {
		iconTintColor = ic;
	}

	// set icon tint for faded icons
	public void setIconTintColorFaded(int ic) {
		iconTintColorFaded = ic;
	}
	
	// set scale type for icon/images
	public void setScaleType(ImageView.ScaleType st) {
		scaleType = st;
	}
	
	// set header style: 0=normal,1=for bg. image,2=for bg. image intro
	public void setHeaderStyle(int hs) {
		headerStyle=hs;
	}

	@Override
	public void setViewText(TextView v, String text) {
		// The value bound to this view selects the row background: "timeline_block_tripgap" or
		// "timeline_block" pick the matching drawable, and any other value leaves the background
		// as it is.
		if (v.getId() == R.id.fakeForBackground) {
			
			View bg = null;
			
			ViewParent vp = v.getParent();
			// The background is looked up under the text view's direct parent, so both views must
			// sit in the same LinearLayout; otherwise nothing changes.
			if (vp != null && vp instanceof LinearLayout) {
			bg = (View)((LinearLayout)vp).findViewById(R.id.changeableBackground);
			}
			
			if (bg != null && bg instanceof LinearLayout) {
				LinearLayout bgv = (LinearLayout)bg;
				
			if (text.equals("timeline_block_tripgap")) {
				bg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block_tripgap));
			} else 	if (text.equals("timeline_block")) {
				
				bg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block));
	
			} 
			}
		} else {
			// Empty or null header text collapses the header with GONE, and visibility is set both
			// ways because a reused row view may arrive already hidden.
			if (v.getId() == R.id.sectionHeader) {
				
				if (text==null || text.length()==0) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
				}
				
				
			}

		// Colours are changed only when a theme was supplied; without one the layout's own colours
		// stay.
		if (theme != null) {
			// Set section header text color
			if (v.getId() == R.id.sectionHeader) {
				if (theme == null) {
					if (this.headerStyle==0)
						((TextView) v).setTextColor(context.getResources().getColor(R.color.tableHeaderTextColor));
					else if (this.headerStyle==1)
						((TextView) v).setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));
					else if (this.headerStyle==2)
						((TextView) v).setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro));
				} else {
					// For example, headerStyle 1 uses the theme's header colour for rows shown
					// over a background image.
					if (this.headerStyle==0)
						((TextView) v).setTextColor(theme.getTableHeaderTextColor());
					else if (this.headerStyle==1)
						((TextView) v).setTextColor(theme.getTableHeaderTextColorForBackgroundImage());					
					else if (this.headerStyle==2)
						((TextView) v).setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());					

				}
			}
			// Set text 1 color
			if (v.getId() == R.id.titleText) {
				if (theme == null) {
					((TextView) v).setTextColor(context.getResources().getColor(R.color.tableCellLabel1ColorSpecial));
				} else {
					((TextView) v).setTextColor(theme.getTableCellLabel1ColorSpecial());
				}
			}
			// Set text 2 color
			if (v.getId() == R.id.detailText || v.getId() == R.id.detailText2) {
				if (theme == null) {
					((TextView) v).setTextColor(context.getResources().getColor(R.color.tableCellLabel2ColorSpecial));
				} else {
					((TextView) v).setTextColor(theme.getTableCellLabel2ColorSpecial());
				}
			}

			// Set text 3 color
			if (v.getId() == R.id.standoutText || v.getId() == R.id.dateText || v.getId() == R.id.dayText) {
				if (theme == null) {
					((TextView) v).setTextColor(context.getResources().getColor(R.color.tableCellLabel3ColorSpecial));
				} else {
					((TextView) v).setTextColor(theme.getTableCellLabel3ColorSpecial());
				}
			}

		}
		}
		
		// The base class writes the text last, after visibility and colour are settled, and this
		// includes the background selector view.
		super.setViewText(v, text);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		
		// Visibility is reset first because a reused view may have been hidden by an earlier
		// "none" value.
		v.setVisibility(View.VISIBLE);
		
		// The calendar button takes keywords: "none" hides it, and "tick", "refresh" and "plus"
		// choose its drawable; other values keep the current image.
		if (v.getId()==R.id.calendarButton) {
			
		if (value.equals("none")) {
			v.setVisibility(View.GONE);
		} else if (value.equals("tick")) {
			v.setImageDrawable(context.getResources().getDrawable(R.drawable.button_calendartick));
		} else if (value.equals("refresh")) {
			v.setImageDrawable(context.getResources().getDrawable(R.drawable.button_calendarrefresh));
		} else if (value.equals("plus")) {
			v.setImageDrawable(context.getResources().getDrawable(R.drawable.button_calendar));
		}
		
		// A new listener is attached on every bind, and the row position is resolved from the
		// button's parent view, which must be inside the list.
		v.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View view) {
				   int pos = listView.getPositionForView((View) view.getParent());
					// Have clicked on calendar icon
					activity.calendarButtonPressed(pos, (ImageView)view);
			   }
		});		
		// Setting a click listener makes the view clickable, so "tick" is made unclickable only
		// after it; a row rebound to another value becomes clickable again through the new
		// listener.
		if (value.equals("tick")) {
			v.setClickable(false);
		}
		
		} else {
		
		// Other values are read by prefix: the nine-character "get__x_y_" prefixes pass their two
		// letters as the two boolean flags to Utils.getImageFromLocalOrRemote, so "get__t_f_logo"
		// loads "logo" with true, false.
		if (value.equals("none")) {
			v.setVisibility(View.GONE);
		} else if (value.startsWith("get__f_t_")) {
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, true, 2000, false, false);
            v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);			

		} else if (value.startsWith("get__t_f_")) {
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, false, 2000,false, false);
            v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);			

		} else if (value.startsWith("get__t_t_")) {
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, true, 2000, false, false);
            v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);			

		} else if (value.startsWith("get__f_f_")) {
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, false, 2000, false, false);
            v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);			

		} else if (value.startsWith("url__")) {
			// download from URL and display
			Bitmap bitmap = Utils.getRemoteImage(value.substring(5), 2000);
            v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);

		} else if (value.length() > 0) {
			// Find image from resource file
			Drawable drawable = null;
			try {
				// Any other non-empty value is taken as a drawable resource name; an unknown name
				// makes the lookup throw, which is ignored and leaves the previous image in place.
				drawable = activity.getResources().getDrawable(activity.getResources().getIdentifier(value, "drawable", activity.getPackageName()));
			} catch (Exception e) {
				// No problem
			}
			if (drawable != null) {
				v.setImageDrawable(drawable);
			}

		}
		
		// Only the icon view is tinted: a value containing "tripgap" uses the faded tint and any
		// other value uses the normal tint, each only when that tint is above zero.
		if (v.getId()==R.id.iconView) {
			
		if (value.indexOf("tripgap") > -1 && iconTintColorFaded > 0) {	
			
			// For the two brand and sub-brand pairs checked here, a fixed colour replaces the
			// configured faded tint; the same pairs get a different fixed colour in the unfaded
			// branch.
			if ((VersionConstants.sharedinstance().brand()==6 && VersionConstants.sharedinstance().subBrand()==5) || (VersionConstants.sharedinstance().brand()==25 && VersionConstants.sharedinstance().subBrand()==2)) {
				theme.setIconTintColor(v, Color.parseColor("#ccffffff")); // 0xcc 80%
			} else {
				theme.setIconTintColor(v, iconTintColorFaded);
			}
			
		} else {
		if (iconTintColor > 0) {
			
			if ((VersionConstants.sharedinstance().brand()==6 && VersionConstants.sharedinstance().subBrand()==5) || (VersionConstants.sharedinstance().brand()==25 && VersionConstants.sharedinstance().subBrand()==2)) {	
				theme.setIconTintColor(v, Color.parseColor("#ffffffff"));
			} else {
				theme.setIconTintColor(v, iconTintColor);
			}
			
		}
		}
		}
			
		}

		try {
			// In app-in-app mode, the nearest ancestor with id changeableBackground gets a state
			// list, so the row shows the highlighted colour while pressed.
			if (theme.isAppInApp()) {
				try {
					View w = v;
					// Walks up one parent at a time; reaching a view with no parent ends the
					// search without a match.
					while (true) {
						if (w.getParent() == null) {
							// Reached the top without finding the background
							w = null;
							break;
						}
						// Is there a changeable background?
						w = (View) w.getParent();
						if (w != null && w.getId() == R.id.changeableBackground) {
							break;
						}
					}
					// Found changeable background
					if (w != null) {

						StateListDrawable drawable = new StateListDrawable();

						// The pressed state is added first because a state list uses the first
						// matching entry, and a pressed row is also enabled.
						drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted2()));
						drawable.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(theme.getBackgroundColorForTableCells2()));
						w.setBackground(drawable);

					}
				} catch (Exception e) {
					Utils.error("ManticAdapter", "Problem setting appInApp colours", e);
				}
			}
		} catch (Exception e) {
			// A failure outside the inner handler, such as one from the theme call, is only
			// printed, so binding continues.
			System.out.println(e.getMessage());
		}

	}
}
