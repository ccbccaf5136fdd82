/*
 * Adapts a list of maps to rows the way SimpleAdapter does, but restyles each view as it is bound.
 * setViewText hides empty section headers and detail texts. It then picks a text colour by view
 * id, from the VersionTheme or from app resources, according to tableStyle and headerStyle. In
 * app-in-app mode it also paints the enclosing outerTable row. setViewImage reads the form of the
 * bound string to decide whether to load a bitmap through Utils, look up a drawable by name, or
 * hide the image.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom implementation of SimpleAdapter.  
 */

public class ManticAdapter extends SimpleAdapter {

	/**
	 * Null selects colours from app resources instead of from the theme in every colour branch of
	 * setViewText.
	 */
	private VersionTheme theme;
	private Activity activity;
	private Context context;
	/**
	 * Applied only to bitmaps loaded by the get__ and url__ branches of setViewImage; named
	 * drawables keep the view's own scale type.
	 */
	private ImageView.ScaleType scaleType=ImageView.ScaleType.CENTER_CROP;
	private int tableStyle=1; //1 is the first type of table, 2 is the second type, 3 is the special type
	private int headerStyle=0; //0 is the default style, 1 is for a header over a background image and 2 is the intro variant of that
	private HashMap<Long, Boolean> doneMap=new HashMap<Long, Boolean>();

	
	public ManticAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, Activity activity, VersionTheme theme) {
		super(context, data, resource, from, to);
		this.theme=theme;
		this.context=context;
		this.activity=activity;
	}
	
	/**
	 * Any value other than 2 or 3 takes the style 1 colours, but only 1 and 2 get a row background
	 * in app-in-app mode.
	 */
	public void setTableStyle(int i){
		this.tableStyle=i;
	}
	
	/**
	 * Values outside 0 to 2 leave the section header text colour as the layout set it.
	 */
	public void setHeaderStyle(int i){
		this.headerStyle=i;
	}
	
	/**
	 * Visibility and colour are settled before super.setViewText writes the text, and the view's
	 * id alone picks the colour group; ids not matched keep their layout colour.
	 */
	@Override 
	public void setViewText(TextView v, String text) {
				
		
		View finalView=null;
		View theView=v;
		int versionInt=context.getResources().getInteger(R.integer.version_brand);
		int subInt=context.getResources().getInteger(R.integer.version_sub_brand);
		
		//if a section is empty then we don't display it
		if(v.getId()==R.id.sectionHeader){
			if(text==null || text.length()==0){
				v.setVisibility(TextView.GONE);
			} else {
				v.setVisibility(TextView.VISIBLE);
			}
		}
		
		// Detail text follows the same hide-when-empty rule; detailText2 is never hidden here.
		if(v.getId()==R.id.detailText){
			if(text==null || text.length()==0){
				v.setVisibility(TextView.GONE);
			} else {
				v.setVisibility(TextView.VISIBLE);
			}
		}
		
		if(v.getId()==R.id.sectionHeader){
			if (theme==null){
				
				if (headerStyle==0) {
					v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColor));
				} else if (headerStyle==1){
					v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));
				} else if (headerStyle==2){
					v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro));
				}
				
			}
			else {
				
				if(headerStyle==0) {
					v.setTextColor(theme.getTableHeaderTextColor());
				} else if (headerStyle==1){
					v.setTextColor(theme.getTableHeaderTextColorForBackgroundImage());
				} else if (headerStyle==2){
					v.setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());
				} 
				
			}
			
		} else if (v.getId()==R.id.titleText || v.getId()==R.id.share_text){
			if (theme==null){
				
				if (tableStyle==3){
					v.setTextColor(context.getResources().getColor(R.color.tableCellLabel1ColorSpecial));
				} else if (tableStyle==2){
					// Style 2 and the default style use a ColorStateList of a normal and a
					// highlighted colour, so the label changes while the row is pressed; style 3
					// uses one fixed colour.
					v.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel1Color2), context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted2)));
				} else {
					v.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel1Color), context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted)));
				}
			
			} else {
				
				if (tableStyle==3){
					v.setTextColor(theme.getTableCellLabel1ColorSpecial());
				} else if (tableStyle==2){
					v.setTextColor(Utils.createColorStateList(theme.getTableCellLabel1Color2(), theme.getTableCellLabel1ColorHighlighted2()));
				} else {
					v.setTextColor(Utils.createColorStateList(theme.getTableCellLabel1Color(), theme.getTableCellLabel1ColorHighlighted() ));
				}
				
			}
			
		} else if (v.getId()==R.id.detailText || v.getId()==R.id.detailText2){
			if (theme==null){
				
				if (tableStyle==3){
					v.setTextColor(context.getResources().getColor(R.color.tableCellLabel2ColorSpecial));
				} else if (tableStyle==2){
					v.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel2Color2), context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted2)));
				} else {
					v.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel2Color), context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted)));
				}
				
			} else {
				
				if (tableStyle==3){
					v.setTextColor(theme.getTableCellLabel2ColorSpecial());
				} else if (tableStyle==2){
					v.setTextColor(Utils.createColorStateList(theme.getTableCellLabel2Color2(), theme.getTableCellLabel2ColorHighlighted2()));
				} else {
					v.setTextColor(Utils.createColorStateList(theme.getTableCellLabel2Color(), theme.getTableCellLabel2ColorHighlighted() ));
				}
				
			}
			
			
		} else if (v.getId()==R.id.standoutText || v.getId()==R.id.dateText || v.getId()==R.id.dayText){
			if (theme==null){
				
				if (tableStyle==3){
					v.setTextColor(context.getResources().getColor(R.color.tableCellLabel3ColorSpecial));
				} else if (tableStyle==2){
					v.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel3Color2), context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted2)));
				} else {
					v.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel3Color), context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted)));
				}
				
			} else {
				
				if (tableStyle==3){
					v.setTextColor(theme.getTableCellLabel3ColorSpecial());
				} else if (tableStyle==2){
					v.setTextColor(Utils.createColorStateList(theme.getTableCellLabel3Color2(), theme.getTableCellLabel3ColorHighlighted2()));
				} else {
					v.setTextColor(Utils.createColorStateList(theme.getTableCellLabel3Color(), theme.getTableCellLabel3ColorHighlighted() ));
				}
				
			}
		} 


		super.setViewText(v, text);		
		
		
		// Any failure in the app-in-app block is only printed, so binding carries on with the text
		// already set.
		try{
			
			if (theme.isAppInApp()){
				
				//in app-in-app mode, colour the enclosing outerTable row (looked for up to four levels up)
				try {
					
					// Once a parent is null the walk stops moving, so the remaining passes do
					// nothing and finalView stays null.
					for (int i=0; i<4; i++){
					
						if (theView.getParent()!=null){
							
							theView=(View) theView.getParent();
							
							if(theView!=null && theView.getId()==R.id.outerTable){
								
								finalView=theView;
								
								break;
							}
						}
						
						
					}
				
					if (finalView!=null){
						// Only styles 1 and 2 set a background; any other value leaves the row as
						// it is.
						if (tableStyle==1){
							// Pressed is added before enabled because a StateListDrawable uses the
							// first state that matches, and a pressed row is also enabled; in the
							// other order the highlight would never show.
							StateListDrawable bg = new StateListDrawable();
							bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted()));
							bg.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(theme.getBackgroundColorForTableCells()));
							
							finalView.setBackground(bg);
						}  else if (tableStyle==2) {
							StateListDrawable bg = new StateListDrawable();
							bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted2()));
							bg.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(theme.getBackgroundColorForTableCells2()));
							
							finalView.setBackground(bg);
						}
					}
				} catch (Exception e){
					
					Utils.error("ManticAdapter", "Problem setting appInApp colours", e);
					
				}
				
			}
			
			
		} catch (Exception e) {
			
			System.out.println(e.getMessage());
			
		}
	}
	
	
    /**
     * Handles the bound string by its form: "none" hides the image, a get__ prefix loads a png
     * through Utils.getImageFromLocalOrRemote, url__ loads from an address, other non-empty text
     * names a drawable, and an empty string makes the image invisible.
     */
    @Override
    public void setViewImage(ImageView v, String value) {
        // Visibility is reset first because SimpleAdapter reuses row views, and a view hidden for
        // an earlier row would otherwise stay hidden.
        v.setVisibility(ImageView.VISIBLE);
        if (value.equals("none")){
        	v.setVisibility(ImageView.GONE);
        } else if (value.startsWith("get__f_t_")){
        	Bitmap image=Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, true, 2000L);
        	v.setScaleType(scaleType);
        	v.setImageBitmap(image);
        } else if (value.startsWith("get__t_f_")){
        	Bitmap image=Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, false, 2000L);
        	v.setScaleType(scaleType);
        	v.setImageBitmap(image);
        } else if (value.startsWith("get__t_t_")){
        	Bitmap image=Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, true, 2000L);
        	v.setScaleType(scaleType);
        	v.setImageBitmap(image);
        } else if (value.startsWith("get__f_f_")){
        	Bitmap image=Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, false, 2000L);
        	v.setScaleType(scaleType);
        	v.setImageBitmap(image);
        }  else if (value.startsWith("url__")){
        	// url__ is five characters long; the rest of the string is passed as the address, with
        	// the same 2000L value as the get__ branches.
        	Bitmap image=Utils.getRemoteImage(value.substring(5), 2000L);
        	v.setScaleType(scaleType);
        	v.setImageBitmap(image);
        } else if (value.length()>0){
			Utils.debug("ManticAdapter", "value = " + value);
			Drawable d=null;
			try {

				// getIdentifier returns 0 when no drawable has that name, the lookup then throws
				// and is swallowed, so d stays null and the error branch logs it.
				d=context.getResources().getDrawable(context.getResources().getIdentifier(value, "drawable", context.getPackageName()));
			} catch (Exception e) {

			}
			if (d!=null) {
				v.setImageDrawable(d);
			} else {
				Utils.error("ManticAdapter", "couldn't find image " + value);
			}

        } else {
        	// INVISIBLE rather than GONE, so an empty value keeps the image's space in the row
        	// while "none" removes it.
        	v.setVisibility(ImageView.INVISIBLE);
        }
    } 
    
    
    public void setScaleType(ImageView.ScaleType sc){
    	this.scaleType=sc;
    }

}
