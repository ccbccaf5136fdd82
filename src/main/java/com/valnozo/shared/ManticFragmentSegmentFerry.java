/*
 * Shows one ferry segment as a card, using values that callers hand in through setters before the
 * view exists. Callers store strings, a carrier bitmap, an icon drawable, tint colors and a click
 * listener in fields. onCreateView then inflates the layout, findElements looks up each child
 * view, and setUp copies each stored value into its view and colors it from the host activity's
 * theme. The fields are read only during view creation, so a setter called after the view is built
 * changes nothing on screen until the view is created again. Brand id 20 picks a different set of
 * theme colors for most labels.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

/**
 * The theme field used throughout setUp is inherited from ManticFragmentSegment and is refreshed
 * from the hosting activity each time the view is built.
 */
public class ManticFragmentSegmentFerry extends ManticFragmentSegment {
	
	/**
	 * Any of these stays null when the inflated layout has no matching id, and setUp skips every
	 * null view, so a layout may leave out any of them.
	 */
	protected TextView serviceNoLabel, dateLabel, fromLabel, toLabel, refLabel, depTimeLabel, arrTimeLabel, originLabel, destinationLabel, classLabel;
    private TextView cabinLabel;
    protected ImageView carrierImageView, iconView;
    private View.OnClickListener wholeListener;
    private ManticClickableLayout wholeClick;
    /**
     * Zero means unset: the two tint colors are applied only when greater than zero, and
     * classLabelColor is used only when nonzero.
     */
    private int classLabelColor = 0, iconTintColor = 0, iconTintColorCarrier = 0;
    /**
     * checkInURL and checkInInfo are only stored and returned through their accessors; setUp never
     * reads them.
     */
    private String serviceNo, dateString, fromString, toString, refString, cabinString, classString, depTimeString, arrTimeString, destinationString, originString, checkInURL, checkInInfo;
    private Bitmap carrierImage;
    private Drawable iconViewDrawable;
    
    @Override
	public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment host adds the returned view to the container
    	// itself. findElements must run before setUp, or every view field is still null and setUp
    	// draws nothing.
    	View view = inflater.inflate(R.layout.fragment_segment_ferry, container, false);
    	findElements(view);
    	setUp();
    	return view;
    }

    public void setIconTintColor(int color)
    {
        iconTintColor = color;
    }

    public void setIconTintColorCarrier(int color)
    {
        iconTintColorCarrier = color;
    }
    
    private void setUp() {
        // Brand id 20 switches most label colors to the standard-screen text color instead of the
        // table-cell label colors.
        int bid = VersionConstants.sharedinstance().brand();
        VersionConstants.sharedinstance().subBrand();

        // If the host is not a ManticActivity, the cast fails, the exception is logged, and theme
        // keeps whatever value it already had.
        try {
            ManticActivity activity = (ManticActivity) this.getActivity();
            if (activity != null) {
                theme = activity.getVersionTheme();
            }
        } catch (Exception e) {
            Utils.error("ManticFragmentSegment", "", e);
        }

        // Every label below follows one pattern: when both the view and its value exist, set the
        // text and color it from the theme; when only the view exists, set empty text so no text
        // from the layout shows through.
        if (this.serviceNoLabel!=null && serviceNo!=null) {
            this.serviceNoLabel.setText(serviceNo);
            if (theme!=null) {
                serviceNoLabel.setTextColor(theme.getNavBarTitleColor());
                if (theme!=null) {
                    if (bid==20) this.serviceNoLabel.setBackgroundColor(theme.getBackgroundColorForTableCells2());
                    else this.serviceNoLabel.setBackgroundColor(theme.getNavBarBarTintColor());
                }
            }

        } else if (this.serviceNoLabel!=null) {
            this.serviceNoLabel.setText("");
        }

        if (this.dateLabel!=null && dateString!=null) {
            this.dateLabel.setText(dateString);
            if (theme!=null) {
                if (bid==20) dateLabel.setTextColor(theme.getTextColorForStandardScreen());
                else dateLabel.setTextColor(theme.getTableCellLabel3Color());
            }

        } else if (this.dateLabel!=null) {
            this.dateLabel.setText("");
        }

        // With no bitmap the carrier view is removed from layout with GONE rather than left as an
        // empty gap.
        if (this.carrierImage!=null) {
            if (carrierImageView!=null) {
                carrierImageView.setImageBitmap(carrierImage);
                if (iconTintColorCarrier>0) theme.setIconTintColor(carrierImageView, iconTintColorCarrier);
            }

        } else {
            if (this.carrierImageView!=null) {
                carrierImageView.setVisibility(View.GONE);
            }
        }

        // A missing drawable hides the icon, but a positive iconTintColor is still applied to the
        // hidden view.
        if (this.iconView!=null) {
            if (iconViewDrawable != null) this.iconView.setImageDrawable(iconViewDrawable);
            else iconView.setVisibility(View.GONE);

            if (iconTintColor > 0) theme.setIconTintColor(iconView, iconTintColor);
        }

        // Class text is always white, so it relies on the background chosen just below for
        // contrast.
        if (this.classString!=null && classLabel!=null) {
            classLabel.setText(classString);
            classLabel.setTextColor(Color.WHITE);

        } else if (classLabel!=null) {
            classLabel.setText("");
        }

        // An explicit classLabelColor wins over the theme. For example, with classLabelColor 0, a
        // non-null theme and bid 20, the background becomes the theme's translucent button color;
        // with any other bid it becomes the standard-screen text color.
        if (classLabelColor!=0 && classLabel!=null) classLabel.setBackgroundColor(classLabelColor);
        else if (classLabel!=null && theme!=null) {
            if (bid==20) classLabel.setBackgroundColor(theme.getBackgroundColorForButtonTranslucent());
            else classLabel.setBackgroundColor(theme.getTextColorForStandardScreen());
        }

        if (this.fromString!=null && fromLabel!=null) {
            fromLabel.setText(fromString);
            if (theme!=null) {
                if (bid==20) fromLabel.setTextColor(theme.getTextColorForStandardScreen());
                else fromLabel.setTextColor(theme.getTableCellLabel1Color());
            }

        } else if (fromLabel!=null) {
            fromLabel.setText("");
        }

        if (this.toString!=null && toLabel!=null) {
            toLabel.setText(toString);
            if (theme!=null) {
                if (bid==20) toLabel.setTextColor(theme.getTextColorForStandardScreen());
                else toLabel.setTextColor(theme.getTableCellLabel1Color());
            }

        } else if (toLabel!=null) {
            toLabel.setText("");
        }

        if (this.refString!=null && refLabel!=null) {
            refLabel.setText(refString);
            if (theme!=null) refLabel.setTextColor(theme.getTableCellLabel2Color());

        } else if (refLabel!=null) {
            refLabel.setText("");
        }

        if (this.depTimeLabel!=null && depTimeString!=null) {
            depTimeLabel.setText(depTimeString);
            if (theme!=null) {
                if (bid==20) depTimeLabel.setTextColor(theme.getTextColorForStandardScreen());
                else depTimeLabel.setTextColor(theme.getTableCellLabel2Color());
            }

        } else if (depTimeLabel!=null) {
            depTimeLabel.setText("");
        }

        if (this.arrTimeLabel!=null && arrTimeString!=null) {
            arrTimeLabel.setText(arrTimeString);
            if (theme!=null) {
                if (bid==20) arrTimeLabel.setTextColor(theme.getTextColorForStandardScreen());
                else arrTimeLabel.setTextColor(theme.getTableCellLabel2Color());
            }

        } else if (arrTimeLabel!=null) {
            arrTimeLabel.setText("");
        }

        if (this.originLabel!=null && originString!=null) {
            originLabel.setText(originString);
            if (theme!=null) {
                if (bid==20) originLabel.setTextColor(theme.getTextColorForStandardScreen());
                else originLabel.setTextColor(theme.getTableCellLabel2Color());
            }

        } else if (originLabel!=null) {
            originLabel.setText("");
        }

        if (this.destinationLabel!=null && destinationString!=null) {
            destinationLabel.setText(destinationString);
            if (theme!=null) {
                if (bid==20) destinationLabel.setTextColor(theme.getTextColorForStandardScreen());
                else destinationLabel.setTextColor(theme.getTableCellLabel2Color());
            }

        } else if (destinationLabel!=null) {
            destinationLabel.setText("");
        }

        // only do something with cabinLabel if actually got real info (not null and not 0-length string)
        if (this.cabinLabel!=null && cabinString!=null && cabinString.length()>0) {
            cabinLabel.setText(cabinString);
            if (theme!=null) {
                if (bid==20) cabinLabel.setTextColor(theme.getTextColorForStandardScreen());
                else cabinLabel.setTextColor(theme.getTableCellLabel2Color());
            }

        } else if (this.cabinLabel!=null) {
            cabinLabel.setText("");
        }

        // The whole card is made clickable even when no listener was set. The JSON from the base
        // class is passed on so the click handler can see which segment was tapped.
        if (this.wholeClick!=null) {
            this.wholeClick.setClickable(true);
            if (this.wholeListener!=null) this.wholeClick.setOnClickListener(wholeListener);
            if (this.getJson()!=null) this.wholeClick.setJson(this.getJson());
        }
    }

    /**
     * Must be called before the view is created, since setUp reads the listener only once.
     */
    public void setActionForWholeClick(View.OnClickListener listener) {
        this.wholeListener = listener;
    }

    /**
     * This class looks up its own children first, then lets the base class look up its shared
     * elements from the same view.
     */
    @Override
    protected void findElements(View view) {
        this.serviceNoLabel=(TextView) view.findViewById(R.id.serviceNoLabel);
        this.dateLabel=(TextView) view.findViewById(R.id.dateLabel);
        this.carrierImageView=(ImageView) view.findViewById(R.id.carrierImage);
        this.iconView=(ImageView) view.findViewById(R.id.iconView);
        this.fromLabel=(TextView) view.findViewById(R.id.fromLabel);
        this.toLabel=(TextView) view.findViewById(R.id.toLabel);
        this.refLabel=(TextView) view.findViewById(R.id.refLabel);
        this.depTimeLabel=(TextView) view.findViewById(R.id.depTimeLabel);
        this.arrTimeLabel=(TextView) view.findViewById(R.id.arrTimeLabel);
        this.originLabel=(TextView) view.findViewById(R.id.originLabel);
        this.destinationLabel=(TextView) view.findViewById(R.id.destinationLabel);
        this.cabinLabel=(TextView) view.findViewById(R.id.cabinLabel);
        this.classLabel=(TextView) view.findViewById(R.id.classLabel);

        this.wholeClick=(ManticClickableLayout) view.findViewById(R.id.wholeClick);

        super.findElements(view);
    }

    /**
     * A null drawable is ignored, so once an icon is stored this method cannot clear it, and the
     * icon view stays visible on later builds.
     */
    public void setIconViewImage(Drawable d)
    {
        try {
            if (d != null) iconViewDrawable = d;
        } catch (Exception x)
        {

        }
    }

    /**
     * Like the other setters here, this only stores the value; it reaches the screen on the next
     * onCreateView.
     */
    public void setServiceNo(String no)
    {
        serviceNo=no;
    }

    public void setDateString(String s)
    {
        dateString=s;
    }

    /**
     * A null bitmap makes setUp hide the carrier image view.
     */
    public void setCarrierImage(Bitmap b)
    {
        carrierImage=b;
    }

    /**
     * The class text is shown on the class label; a null value leaves that label empty but still
     * colored.
     */
    public void setClassString(String s)
    {
        classString=s;
    }

    public void setToString(String s)
    {
        toString=s;
    }

    public void setFromString(String s)
    {
        fromString=s;
    }

    public void setRefString(String s)
    {
        refString=s;
    }

    public void setArrTimeString(String s)
    {
        arrTimeString=s;
    }

    public void setDepTimeString(String s)
    {
        depTimeString=s;
    }

    public void setDestinationString(String s)
    {
        destinationString=s;
    }

    public void setOriginString(String s)
    {
        originString=s;
    }

    /**
     * An empty string is treated like null here: setUp clears the cabin label instead of coloring
     * it.
     */
    public void setCabinString(String s)
    {
        cabinString=s;
    }

    /**
     * Not shown by this fragment; callers store and read it here alongside the segment's other
     * values.
     */
    public String getCheckInURL() {
        return checkInURL;
    }

    public void setCheckInURL(String checkInURL) {
        this.checkInURL = checkInURL;
    }

    public String getCheckInInfo() {
        return checkInInfo;
    }

    public void setCheckInInfo(String checkInInfo) {
        this.checkInInfo = checkInInfo;
    }

}
