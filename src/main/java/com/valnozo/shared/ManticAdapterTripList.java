/*
 * Binds trip-list rows from maps of strings, hiding empty text views and turning each image value
 * into a bitmap or drawable according to its prefix. SimpleAdapter calls setViewText and
 * setViewImage for each view it binds. The image path picks a loader by prefix, puts the result in
 * the ImageView, and, when new style is on and a bitmap loaded, recolors the overlay text and
 * share icon to contrast with the image. setNewStyle and setScaleType change how later binds
 * behave, so they should be set before the list is shown. The brightness caches are static, so
 * every instance of this adapter shares them.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valnozo.shared2.AppController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManticAdapterTripList extends SimpleAdapter {
	
	 private VersionTheme theme;
	 private Context context;
	 private Activity activity;
	 
	 /**
	  * Applied to the ImageView by each bitmap-producing branch of setViewImage; changed through
	  * setScaleType.
	  */
	 private ScaleType scaleType = ScaleType.CENTER_CROP;
	 
	 /**
	  * Gates the contrast pass at the end of setViewImage; when false, images are shown with no
	  * recoloring of nearby text.
	  */
	 private boolean newStyle = false;
	
	 private String TAG = "";
	 private HashMap<Long, Boolean> doneMap = new HashMap<Long, Boolean>();

	 private boolean lastTopIsDark = true;
	 /**
	  * Static brightness results keyed by the full image value string, shared by all adapter
	  * instances for the process lifetime, so each city image is measured once.
	  */
	 private static HashMap<String, Boolean> darkMapTop = new HashMap<String, Boolean>();
	 private static HashMap<String, Boolean> darkMapBottom = new HashMap<String, Boolean>();
	
	public ManticAdapterTripList(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, Activity activity, VersionTheme theme )
	{
		// SimpleAdapter keeps data, layout, from and to; this class only adds the fields it needs
		// for loading images and resources.
		super(context, data, resource, from, to);
		
		this.theme = theme;
		this.context = context;
		this.activity = activity;
	}


	public boolean isNewStyle() {
		return newStyle;
	}


	public void setNewStyle(boolean newStyle) {
		this.newStyle = newStyle;
	}


	@Override
	public void setViewText(TextView v, String text) {
		
		int vBrand = context.getResources().getInteger(R.integer.version_brand);
		int sub = context.getResources().getInteger(R.integer.version_sub_brand);

		
		// The section header is hidden when its text is null or empty. It is set back to VISIBLE
		// otherwise because row views are recycled and may still be GONE from an earlier row.
		if ( v.getId() == R.id.sectionHeader) { // SECTION HEADER
				if ( text == null || text.length() == 0 ) 
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);
		}

		// The detail line uses the same hide-when-empty rule. Visibility is set before
		// super.setViewText so the text and visibility match for each bound row.
		if ( v.getId() == R.id.detailText) { // DETAIL LINE
			if ( text == null || text.length() == 0 ) 
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);
		}

        super.setViewText(v, text);
	}
	
	@Override
	public void setViewImage(ImageView v, String value) {
		
		Bitmap bitmap = null;
		
		Utils.debug("ManticAdapterTripList","setViewImage for " + value);
		
		// Visibility is reset first because recycled views may carry GONE or INVISIBLE from a
		// previous row; each branch below then sets its own state. value must be non-null, since
		// it is dereferenced at once.
		v.setVisibility(View.VISIBLE);
		
		// "none" collapses the image so it takes no space, while an empty value further down only
		// makes it INVISIBLE and keeps its space.
		if ( value.equals("none") )
		{
		    v.setVisibility(View.GONE);
			
		} else if (value.startsWith("get__f_t_")) {
			
			// Every get__ prefix is nine characters, so "get__f_t_foo.png" yields "foo.png". The
			// letters select the two boolean flags passed to the loader: f_t is false,true, t_f is
			// true,false, and so on.
			String imageURL = value.substring(9);
			Utils.debug("ManticAdapterTripList","looking for " + imageURL);
			
			// Only this prefix uses the shared AppController bitmap cache. The key is the full
			// value including the prefix, so the same file reached through another prefix is
			// cached separately.
			bitmap = AppController.sharedInstance().getBitmapFromCache(value);
			if ( bitmap == null )
			{
				bitmap = Utils.getImageFromLocalOrRemote(this.activity, imageURL, "png", false, true, 2000);
				if ( bitmap != null )
				{
					Utils.debug("ManticAdapterTripList","Found "+imageURL);
					// Only a successful load is cached, so a missing image is requested again the
					// next time the row binds.
					AppController.sharedInstance().addToBitmapCache(value,bitmap);
				} else {
					Utils.debug("ManticAdapterTripList","Couldn't find "+imageURL);
				}
			} else {		
				Utils.debug("ManticAdapterTripList","Found image in cache " + imageURL);
			}
			
			v.setScaleType(scaleType);
			if ( bitmap != null)
				v.setImageBitmap(bitmap);

		} else if (value.startsWith("get__t_f_")) {
			
			String imageURL = value.substring(9);
			// This branch passes the bitmap to setImageBitmap even when it is null, which clears
			// any image left from a recycled row; the other branches keep the previous image when
			// loading fails.
			bitmap = Utils.getImageFromLocalOrRemote(this.activity, imageURL, "png", true, false, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bitmap);

		} else if (value.startsWith("get__t_t_")) {
			
			String imageURL = value.substring(9);
			bitmap = Utils.getImageFromLocalOrRemote(this.activity, imageURL, "png", true, true, 2000);
			v.setScaleType(scaleType);
			if ( bitmap != null)
				v.setImageBitmap(bitmap);

		} else if (value.startsWith("get__f_f_")) {
			
			String imageURL = value.substring(9);
			bitmap = Utils.getImageFromLocalOrRemote(this.activity, imageURL, "png", false, false, 2000);
			v.setScaleType(scaleType);
			if ( bitmap != null)
				v.setImageBitmap(bitmap);

		} else if (value.startsWith("url__")) {
			
			String imageURL = value.substring(5);
			bitmap = Utils.getRemoteImage(imageURL, 2000);
			v.setScaleType(scaleType);
			if ( bitmap != null)
				v.setImageBitmap(bitmap);
			
		} else if ( value.length() > 0) {

				// Any other non-empty value is treated as a drawable resource name in this app's
				// package.
				Utils.debug("ManticAdapterTripList","drawable value = " + value);

				Drawable drawable = null;
				
				try {
					// getIdentifier returns 0 for an unknown name, and getDrawable(0) throws, so
					// the catch leaves drawable null and the error log below reports it.
					drawable = context.getResources().getDrawable(context.getResources().getIdentifier(value, "drawable", context.getPackageName()));
				} catch (Exception ie) {
					
				}
				if ( drawable != null )
				{
					// The "share" drawable is only applied when the view already shows an image,
					// so a share icon that was cleared for a row stays empty.
					if ( value.equals("share") )
					{
						if (v.getDrawable() != null)
						{
							v.setImageDrawable(drawable);
						}
					} else {
						v.setImageDrawable(drawable);
					} 
				} else {
					Utils.error("ManticAdapterTripList","couldn't find image " + value);
				}
		} else {
			// An empty value hides the image but keeps its layout space, unlike "none".
			v.setVisibility(View.INVISIBLE);
		}

		// The contrast pass needs a loaded bitmap, so drawable, "none" and empty values never
		// recolor the overlay text.
		if ( bitmap != null && isNewStyle())
		{
			boolean topIsDark=true,bottomIsDark=true;
			// Only values containing "city" are measured. Others keep both flags true, which gives
			// white text with a black shadow below.
			if ( value != null && value.indexOf("city") > -1 )
			{
				// The top result is computed once per value and read from darkMapTop afterwards;
				// new Boolean boxes it for the map.
				if ( !darkMapTop.containsKey(value) )
				{
					topIsDark = Utils.topIsDark(bitmap);
					darkMapTop.put(value, new Boolean(topIsDark));
					Utils.debug("ManticAdapterTripList",value + " topIsDark = " + topIsDark + " SENT TO CACHE");
				} else {
					topIsDark = darkMapTop.get(value).booleanValue();
					Utils.debug("ManticAdapterTripList",value + " topIsDark = " + topIsDark + " GOT FROM CACHE");
				}

				// The bottom half is cached separately with the same key, and drives only the
				// detail line's colors.
				if ( !darkMapBottom.containsKey(value) )
				{
					bottomIsDark = Utils.bottomIsDark(bitmap);
					darkMapBottom.put(value, new Boolean(bottomIsDark));
				} else {
					bottomIsDark = darkMapBottom.get(value).booleanValue();
					Utils.debug("ManticAdapterTripList",value + " bottomIsDark = " + bottomIsDark );
				}

			}
						
			lastTopIsDark = topIsDark;

			
			ViewParent parent = v.getParent();
			
			TextView dateTextView = null, titleTextView = null, detailTextView = null, shareTextView=null;
			ImageView shareImageView = null;
			
			if ( parent != null )
			{
				// The image's direct parent must be a FrameLayout; the overlay views are searched
				// for among its descendants.
				FrameLayout parentView = (FrameLayout) parent;

				// Look through up to six levels of the parent's children for the overlay views
				search:
				for ( int i=0;i<parentView.getChildCount();i++ )
				{
					View childView = parentView.getChildAt(i);
					
					// Each level uses the same id checks. A later match overwrites an earlier one,
					// so if an id repeats, the deepest or last-visited view wins.
					if ( childView.getId() == R.id.dateText )
					{
						dateTextView = (TextView) childView;
					} else if ( childView.getId() == R.id.titleText )
					{
						titleTextView = (TextView) childView;
					} else if ( childView.getId() == R.id.detailText )
					{
						detailTextView = (TextView) childView;
					} else if ( childView.getId() == R.id.share_text )
					{
						shareTextView = (TextView) childView;
					} else if ( childView.getId() == R.id.share_image )
					{
						Utils.error("","shareImage 1");
						shareImageView = (ImageView) childView;
						
					}	
					
					// The search stops as soon as all five overlay views are found; otherwise it
					// keeps descending through the rest of the tree.
					if ( dateTextView != null && titleTextView != null && detailTextView != null && shareTextView != null && shareImageView != null)
					{
						break search;
					}
					
					ViewGroup childViewGroup = null;
					// The cast fails for leaf views, and the catch leaves the group null, so only
					// ViewGroups are descended into.
					try {
						childViewGroup = (ViewGroup) childView;
					} catch ( Exception e ) { }
					if ( childViewGroup != null )
					{
						
						for ( int j=0;j<childViewGroup.getChildCount();j++ )
						{
							
							View childView2 = childViewGroup.getChildAt(j);
							if ( childView2 != null )
							{
								if ( childView2.getId() == R.id.dateText )
								{
									dateTextView = (TextView) childView2;
								} else if ( childView2.getId() == R.id.titleText )
								{
									titleTextView = (TextView) childView2;
								} else if ( childView2.getId() == R.id.detailText )
								{
									detailTextView = (TextView) childView2;
								} else if ( childView2.getId() == R.id.share_text )
								{
									shareTextView = (TextView) childView2;
								} else if ( childView2.getId() == R.id.share_image )
								{
									Utils.error("","shareImage 2");
									shareImageView = (ImageView) childView2;
								}	

								if ( dateTextView != null && titleTextView != null && detailTextView != null && shareTextView != null && shareImageView != null)
								{
									break search;
								}
								
								ViewGroup childViewGroup2 = null;
								try {
									childViewGroup2 = (ViewGroup) childView2;
								} catch ( Exception e ) { }
								if ( childViewGroup2 != null )
								{
								
									for ( int k=0;k<childViewGroup2.getChildCount();k++ )
									{
								
										View childView3 = (View) childViewGroup2.getChildAt(k);
										if ( childView3 != null )
										{
											if ( childView3.getId() == R.id.dateText )
											{
												dateTextView = (TextView) childView3;
											} else if ( childView3.getId() == R.id.titleText )
											{
												titleTextView = (TextView) childView3;
											} else if ( childView3.getId() == R.id.detailText )
											{
												detailTextView = (TextView) childView3;
											} else if ( childView3.getId() == R.id.share_text )
											{
												shareTextView = (TextView) childView3;
											} else if ( childView3.getId() == R.id.share_image )
											{
												Utils.error("","shareImage 3");
												shareImageView = (ImageView) childView3;
											}	

											if ( dateTextView != null && titleTextView != null && detailTextView != null && shareTextView != null && shareImageView != null)
											{
												break search;
											}
											
											ViewGroup childViewGroup3 = null;
											try {
												childViewGroup3 = (ViewGroup) childView3;
											} catch ( Exception e ) { }
											if ( childViewGroup3 != null )
											{
										
												for ( int l=0;l<childViewGroup3.getChildCount();l++ )
												{
													View childView4 = (View) childViewGroup3.getChildAt(l);
													if ( childView4 != null )
													{
														if ( childView4.getId() == R.id.dateText )
														{
															dateTextView = (TextView) childView4;
														} else if ( childView4.getId() == R.id.titleText )
														{
															titleTextView = (TextView) childView4;
														} else if ( childView4.getId() == R.id.detailText )
														{
															detailTextView = (TextView) childView4;
														} else if ( childView4.getId() == R.id.share_text ) 
														{
															shareTextView = (TextView) childView4;
														} else if ( childView4.getId() == R.id.share_image )
														{
															Utils.error("","shareImage 4");
															shareImageView = (ImageView) childView4;
														}	

														if ( dateTextView != null && titleTextView != null && detailTextView != null && shareTextView != null && shareImageView != null)
														{
															break search;
														}
														ViewGroup childViewGroup4 = null;
														try {
															childViewGroup4 = (ViewGroup) childView4;
														} catch ( Exception e ) { }
														if ( childViewGroup4 != null )
														{
															for ( int m=0;m<childViewGroup4.getChildCount();m++ )
															{
																View childView5 = (View) childViewGroup4.getChildAt(m);
														
																if ( childView5 != null )
																{
																	if ( childView5.getId() == R.id.dateText )
																	{
																		dateTextView = (TextView) childView5;
																	} else if ( childView5.getId() == R.id.titleText )
																	{
																		titleTextView = (TextView) childView5;
																	} else if ( childView5.getId() == R.id.detailText )
																	{
																		detailTextView = (TextView) childView5;
																	} else if ( childView5.getId() == R.id.share_text )
																	{
																		shareTextView = (TextView) childView5;
																	} else if ( childView5.getId() == R.id.share_image )
																	{
																		Utils.error("","shareImage 5");
																		shareImageView = (ImageView) childView5;
																	}	
																	if ( dateTextView != null && titleTextView != null && detailTextView != null && shareTextView != null && shareImageView != null)
																	{
																		break search;
																	}
																	ViewGroup childViewGroup5 = null;
																	try {
																		childViewGroup5 = (ViewGroup) childView5;
																	} catch ( Exception e ) { }
																	if ( childViewGroup5 != null )
																	{
																		for ( int n=0;n<childViewGroup5.getChildCount();n++ )
																		{
																			View childView6 = (View) childViewGroup5.getChildAt(n);

																			if ( childView6 != null )
																			{
																				if ( childView6.getId() == R.id.dateText )
																				{
																					dateTextView = (TextView) childView6;
																				} else if ( childView6.getId() == R.id.titleText )
																				{
																					titleTextView = (TextView) childView6;
																				} else if ( childView6.getId() == R.id.detailText )
																				{
																					detailTextView = (TextView) childView6;
																				} else if ( childView6.getId() == R.id.share_text )
																				{
																					shareTextView = (TextView) childView6;
																				} else if ( childView6.getId() == R.id.share_image )
																				{
																					Utils.error("","shareImage 6");
																					shareImageView = (ImageView) childView6;
																				}	
																				if ( dateTextView != null && titleTextView != null && detailTextView != null && shareTextView != null && shareImageView != null)
																				{
																					break search;
																				}
																			}
																		}
																	}
																}
													
															}
														}
													}
												
												}
											}
											
										}
										
									}
								}
							}
						}
					}
					
					
				}
			}
			
			// By default, with a light image, the text is black with a white shadow. A dark top
			// swaps these to white text with a black shadow.
			int textColor = Color.BLACK;
			int textColor2 = Color.WHITE;
			int detailTextColor = Color.BLACK;

			if ( topIsDark )
			{
				textColor = Color.WHITE;
				textColor2 = Color.BLACK;
			}

			int detailTextColor2 = Color.WHITE;
			
			// The bottom brightness drives the detail line's pair in the same way: for example,
			// bottomIsDark true gives white detail text with a black shadow.
			if ( bottomIsDark )
			{
				detailTextColor = Color.WHITE;						
				detailTextColor2 = Color.BLACK;
			}
			if ( dateTextView != null )
			{
				Utils.debug("","dateTextView is NOT null");
				dateTextView.setTextColor(textColor);
				// Shadow radius 5 with offset 2,2 in the opposite color keeps text readable where
				// the image brightness varies.
				dateTextView.setShadowLayer(5, 2, 2, textColor2);
			} else {
				Utils.error("","dateTextView is null");
			}

			if ( shareTextView != null )
			{
				Utils.debug("","shareTextView is NOT null");
				shareTextView.setTextColor(textColor);
				shareTextView.setShadowLayer(5, 2, 2, textColor2);
			} else {
				Utils.error("","shareTextView is null");
			}

			if ( titleTextView != null )
			{
				Utils.debug("","titleTextView is NOT null");
				titleTextView.setTextColor(textColor);
				titleTextView.setShadowLayer(5, 2, 2, textColor2);
			} else {
				Utils.error("","titleTextView is null");
			}

		if ( shareImageView != null )
		{
			Utils.debug("","shareImageView is NOT null");
			// SRC_ATOP tints the share icon's opaque pixels with the same color as the top text,
			// so the icon matches the date and title.
			shareImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
			
		} else {
			Utils.error("","shareImageView is null");
		}
 			
 			if ( detailTextView != null )
 			{
 				Utils.debug("","detailTextView is NOT null");
 				// The detail line uses the bottom-based colors because it sits over the lower part
 				// of the image, unlike the top-based views above.
 				detailTextView.setTextColor(detailTextColor);
 				detailTextView.setShadowLayer(5, 2, 2, detailTextColor2);
 			} else {
 				Utils.error("","detailTextView is null");
 			}
 			
		}
	}


	/**
	 * Only binds made after this call use the new scale type; rows already on screen keep theirs
	 * until they are bound again.
	 */
	public void setScaleType(ScaleType scaleType2) {
		this.scaleType = scaleType2;
	}

}
