/*
 * Shows one itinerary entry as a card with date, time, detail, address, phone and an icon. Callers
 * store values through setters before the view exists. onCreateView inflates the layout,
 * findElements looks up the views, and setUp copies each stored value into its view, coloring text
 * from the activity's theme when one is available. Setters do not touch the views, so later calls
 * have no visible effect until the view is created again.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

public class ManticFragmentSegmentItinerary extends ManticFragmentSegment {
    protected TextView dateLabel, timeLabel, detailLabel, addressLabel, phoneLabel;
    protected ImageView iconImageView;

    private String dateString, timeString, detailString, addressString, phoneString;

    /**
     * Applied by setUp only when greater than 0; the default 0 means no tint.
     */
    private int iconTintColor = 0;

    /**
     * Two ways to supply the icon; when both are set, setUp shows the bitmap and ignores the
     * drawable.
     */
    private Bitmap iconImage;
    private Drawable iconDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_segment_itinerary, container, false);

        findElements(v);
        setUp();

        return v;
    }

    /**
     * set a color to tint the icon image
     */
    public void setIconTintColor(int color){
        this.iconTintColor= color;

    }

    /**
     * The theme is a local here. It stays null if the activity is missing or is not a
     * ManticActivity, with the failed cast caught and logged, and in that case texts are still set
     * but keep their layout colors.
     */
    private void setUp(){
        VersionTheme theme = null;
        try {
            ManticActivity activity = (ManticActivity)getActivity();
            if (activity != null) {
                theme = activity.getVersionTheme();
            }
        } catch (Exception e){
            Utils.error("ManticFragmentSegment", "", e);
        }

        // set items
        if (dateString != null && dateLabel != null) {
            dateLabel.setText(dateString);
            if (theme != null)
                dateLabel.setTextColor( theme.getTableCellLabel3Color() );
        }
        if (timeString != null && timeLabel != null) {
            timeLabel.setText(timeString);
            if (theme != null)
                timeLabel.setTextColor( theme.getTableCellLabel3Color() );
        }
        if (detailString != null && detailLabel != null) {
            detailLabel.setText(detailString);
            if (theme != null)
                detailLabel.setTextColor( theme.getTableCellLabel1Color() );
        }
        if (addressString != null && addressLabel != null) {
            addressLabel.setText(addressString);
            if (theme != null)
                addressLabel.setTextColor( theme.getTableCellLabel2Color() );
        }
        if (phoneLabel != null && phoneString != null){
            phoneLabel.setText(phoneString);
            if (theme != null)
                phoneLabel.setTextColor(theme.getTableCellLabel2Color());
        }

        if (iconImage != null && iconImageView != null) {
            iconImageView.setImageBitmap(iconImage);
        } else if (iconDrawable != null && iconImageView != null) {
            iconImageView.setImageDrawable(iconDrawable);
        }

        // The tint does not depend on which icon source was used; it runs whenever the color is
        // positive.
        if (iconTintColor > 0) {
            theme.setIconTintColor(iconImageView, iconTintColor);
        }

    }

    /**
     * Looks up this layout's views before the superclass looks up its own; ids missing from the
     * layout leave null fields that setUp skips.
     */
    @Override
    protected void findElements(View v){
        dateLabel = (TextView) v.findViewById(R.id.dateLabel);
        timeLabel = (TextView) v.findViewById(R.id.timeLabel);
        detailLabel = (TextView) v.findViewById(R.id.detailLabel);
        addressLabel = (TextView) v.findViewById(R.id.addressLabel);
        phoneLabel = (TextView) v.findViewById(R.id.phoneLabel);

        iconImageView = (ImageView) v.findViewById(R.id.iconImage);

        super.findElements(v);

    }

    public void setPhoneString(String phoneString) {
        this.phoneString = phoneString;
    }

    public void setAddressString(String addressString) {
        this.addressString = addressString;
    }


    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public void setIconImage(Bitmap iconImage) {
        this.iconImage = iconImage;
    }

    public void setIconDrawable(Drawable iconImage) {
        this.iconDrawable = iconImage;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }


}
