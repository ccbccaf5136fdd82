/*
 * Binds SimpleAdapter rows without any colouring: section headers and detail text collapse when
 * their text is empty. Image values are turned into images as in the timeline adapter, through the
 * "none" keyword, the "get__" flag prefixes, a "url__" prefix or a drawable resource name. The
 * scale type set through setScaleType applies to bitmaps bound after the call.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ManticAdapterNoTheme extends SimpleAdapter {

	private Activity activity;
	private Context context;
	private ImageView.ScaleType scaleType=ImageView.ScaleType.CENTER_CROP;

	public ManticAdapterNoTheme(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, Activity activity,
			VersionTheme theme) {
		super(context, data, resource, from, to);
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void setViewText(TextView v, String text) {
		
		// Visibility is set both ways because a reused row view may arrive with the header or
		// detail text hidden from an earlier empty value.
		if (v.getId() == R.id.sectionHeader) {
			
			if (text==null || text.length()==0) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
			
			
		}
		if (v.getId() == R.id.detailText) {
					
			if (text==null || text.length()==0) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
			
			
		}		
		
		super.setViewText(v, text);
	}

	@Override
	public void setViewImage(ImageView v, String value) {

		// Reset to visible before the value is read, since a reused view may have been hidden by
		// "none".
		v.setVisibility(View.VISIBLE);

		if (value.equals("none")) {
			v.setVisibility(View.GONE);
		} else if (value.startsWith("get__f_t_")) {
			// The text after the nine-character prefix is the image name, so "get__f_t_icon" loads
			// "icon" as png with false, true and 2000 passed through.
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, true, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);

		} else if (value.startsWith("get__t_f_")) {
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, false, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);

		} else if (value.startsWith("get__t_t_")) {
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, true, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);

		} else if (value.startsWith("get__f_f_")) {
			Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, false, 2000);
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
				// Resource names are resolved against the context's package; an unknown name
				// throws inside the try and leaves the image unchanged.
				drawable = context.getResources().getDrawable(context.getResources().getIdentifier(value, "drawable", context.getPackageName()));
			} catch (Exception e) {
				// No problem
			}
			if (drawable != null) {
				v.setImageDrawable(drawable);
			}

		}

	}
	
	/**
	 * Only bitmaps loaded after this call use the new value; resource drawables keep the view's
	 * own scale type.
	 */
	public void setScaleType(ImageView.ScaleType value) {
		scaleType = value;
	}
}
