/*
 * Shows one flight segment as a card. Callers store text, a carrier bitmap, tint colors, a status
 * color string and a click listener through setters. When the view is created, onCreateView
 * inflates the layout, findElements looks up the views, and setUp copies each stored value into
 * its view with theme colors. Setters only store fields, so values set after the view exists do
 * not reach the screen until the view is created again. The status color string is turned into one
 * of three fixed colors by comparing its red and green channels, and the check-in URL and info are
 * only stored and returned.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

public class ManticFragmentSegmentFlight extends ManticFragmentSegment {
    protected TextView serviceNoLabel, fromLabel, toLabel, fromIATALabel, toIATALabel,
                       depTimeLabel, arrTimeLabel, refLabel, dateLabel, statusLabel ,depTerminalLabel, arrTerminalLabel;
    protected ImageView carrierImageView, plane;
    private TextView gatelabel, gateTitlelabel;

    private ManticClickableLayout wholeClick;

    private String serviceNo, dateString;
    private View.OnClickListener wholeListener;

    private String statusString, toString, fromString, refString, toIATAString,
                   fromIATAString, arrTimeString, depTimeString, arrTerminalString, depTerminalString, gateString;

    // Raw status color string; parsed into the status label background color.
    private String statusColorString;
    /**
     * Background color last computed by setStatusColor; 0 means none has been computed yet, so
     * setUp leaves the status background alone.
     */
    private int statusLabelColor = 0;

    private Bitmap carrierImage;

    /**
     * Tint colors for the plane and carrier images; setUp applies each one only when it is greater
     * than 0, so the default 0 means no tint.
     */
    private int iconTintColorPlane = 0;
    private int iconTintColorCarrier = 0;

    private String checkInURL;
    private String checkInInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_segment_flight, container, false);

        // Views must be looked up before setUp runs, because setUp reads every label field and
        // calls methods on wholeClick.
        findElements(v);
        setUp();

        return v;
    }

    /**
     * set a color to tint the plane image
     */
    public void setIconTintColorPlane(int color){
        this.iconTintColorPlane = color;
    }

    /**
     * set a color to tint the carrier image
     */
    public void setIconTintColorCarrier(int color){
        this.iconTintColorCarrier = color;
    }

    /**
     * Copies every stored value into its view: a text is set only when both the value and its view
     * are non-null, and text colors are applied only when the activity supplied a theme. The theme
     * lookup is wrapped so that a failed cast or lookup is logged instead of stopping view
     * creation.
     */
    private void setUp(){
        try {
            ManticActivity activity = (ManticActivity)getActivity();
            if (activity != null) {
                theme = activity.getVersionTheme();
            }
        } catch (Exception e){
            Utils.error("ManticFragmentSegment", "", e);
        }

        // set items
        if (serviceNoLabel != null && serviceNo != null)
            serviceNoLabel.setText(serviceNo);
        if (dateString != null && dateLabel != null) {
            dateLabel.setText(dateString);
            if (theme != null)
                dateLabel.setTextColor( theme.getTableCellLabel3Color() );
        }

        // The carrier tint is considered only when a carrier bitmap was given.
        if (carrierImage != null) {
            carrierImageView.setImageBitmap(carrierImage);
            if (iconTintColorCarrier > 0) {
                theme.setIconTintColor(carrierImageView, iconTintColorCarrier);
            }
        }
        if (iconTintColorPlane > 0) {
            theme.setIconTintColor(plane, iconTintColorPlane);
        }
        if (statusString != null && statusLabel != null) {
            statusLabel.setText(statusString);
            if (theme != null)
                statusLabel.setTextColor( theme.getTextColorForStatusLabel() );
        }
        // Reapplies a color computed by an earlier setUp, for example when the view is created
        // again; the status color string handled further down recomputes it anyway.
        if (statusLabelColor != 0 && statusLabel != null) {
            statusLabel.setBackgroundColor(statusLabelColor);
        }
        if (fromString != null && fromLabel != null) {
            fromLabel.setText(fromString);
            if (theme != null)
                fromLabel.setTextColor( theme.getTableCellLabel2Color() );
        }
        if (toString != null && toLabel != null) {
            toLabel.setText(toString);
            if (theme != null)
                toLabel.setTextColor( theme.getTableCellLabel2Color() );
        }
        if (fromIATAString != null && fromIATALabel != null) {
            fromIATALabel.setText(fromIATAString);
            if (theme != null)
                fromIATALabel.setTextColor( theme.getTableCellLabel1Color() );
        }
        if (toIATAString != null && toIATALabel != null) {
            toIATALabel.setText(toIATAString);
            if (theme != null)
                toIATALabel.setTextColor( theme.getTableCellLabel1Color() );
        }
        if (refString != null && refLabel != null) {
            refLabel.setText(refString);
            if (theme != null)
                refLabel.setTextColor( theme.getTableCellLabel2Color() );
        }
        if (depTimeLabel != null && depTimeString != null) {
            depTimeLabel.setText(depTimeString);
            if (theme != null)
                depTimeLabel.setTextColor(theme.getTableCellLabel2Color());
        }
        if (arrTimeLabel != null && arrTimeString != null){
            arrTimeLabel.setText(arrTimeString);
            if (theme != null)
                arrTimeLabel.setTextColor(theme.getTableCellLabel2Color());
        }
        if (depTerminalLabel != null && depTerminalString != null) {
            depTerminalLabel.setText(depTerminalString);
            if (theme != null)
                depTerminalLabel.setTextColor(theme.getTableCellLabel2Color());
        }
        if (arrTerminalLabel != null && arrTerminalString != null){
            arrTerminalLabel.setText(arrTerminalString);
            if (theme != null)
                arrTerminalLabel.setTextColor(theme.getTableCellLabel2Color());
        }
        // The gate row appears only for a non-empty gate, so an empty string is treated like null.
        // Otherwise the title is made INVISIBLE, which hides it but keeps its space in the layout.
        if (gatelabel != null && gateString != null && gateString.length() > 0) {
            gatelabel.setText(gateString);
            gateTitlelabel.setText(getString(R.string.subtitle_Gate));
            gateTitlelabel.setVisibility(View.VISIBLE);
            if (theme != null) {
                gatelabel.setTextColor(theme.getTableCellLabel1Color());
                gateTitlelabel.setTextColor(theme.getTableCellLabel2Color());
            }
        } else if (gateTitlelabel != null) {
            gateTitlelabel.setVisibility(View.INVISIBLE);
        }

        // Runs after the status text and the stored background so that the color chosen from the
        // string replaces any background applied above.
        if (statusColorString != null) {
            setStatusColor(statusColorString);
        }

        // The card is made clickable even without a listener; the listener and the JSON from
        // getJson are attached only when present.
        wholeClick.setClickable(true);
        if (wholeListener != null) {
            wholeClick.setOnClickListener(wholeListener);
        }
        if (getJson() != null) {
            wholeClick.setJson(getJson());
        }

    }

    public void setActionForWholeClick(View.OnClickListener listener){
        this.wholeListener = listener;
    }

    /**
     * Looks up this layout's views and then lets the superclass look up its own; an id absent from
     * the layout gives a null field, which setUp's null checks skip.
     */
    @Override
    protected void findElements(View v){
        serviceNoLabel = (TextView) v.findViewById(R.id.serviceNoLabel);
        dateLabel = (TextView) v.findViewById(R.id.dateLabel);

        carrierImageView = (ImageView) v.findViewById(R.id.carrierImage);
        plane = (ImageView) v.findViewById(R.id.plane);

        fromLabel = (TextView) v.findViewById(R.id.fromLabel);
        toLabel = (TextView) v.findViewById(R.id.toLabel);
        fromIATALabel = (TextView) v.findViewById(R.id.fromIATALabel);
        toIATALabel = (TextView) v.findViewById(R.id.toIATALabel);

        refLabel = (TextView) v.findViewById(R.id.refLabel);
        depTimeLabel = (TextView) v.findViewById(R.id.depTimeLabel);
        arrTimeLabel = (TextView) v.findViewById(R.id.arrTimeLabel);
        depTerminalLabel = (TextView) v.findViewById(R.id.depTerminalLabel);
        arrTerminalLabel = (TextView) v.findViewById(R.id.arrTerminalLabel);

        gateTitlelabel = (TextView) v.findViewById(R.id.gateTitleLabel);
        gatelabel = (TextView) v.findViewById(R.id.gateLabel);
        statusLabel = (TextView) v.findViewById(R.id.statusLabel);

        wholeClick = (ManticClickableLayout) v.findViewById(R.id.wholeClick);

        super.findElements(v);

    }

    /**
     * Like the other setters, this only stores the value, which reaches the view on the next
     * setUp.
     */
    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public void setCarrierImage(Bitmap image) {
        this.carrierImage = image;
    }

    public void setStatusString(String status) {
        this.statusString = status;
    }

    public void setToString(String toString) {
        this.toString = toString;
    }

    public void setFromString(String fromString) {
        this.fromString = fromString;
    }

    public void setRefString(String refString) {
        this.refString = refString;
    }

    public void setToIATAString(String toIATAString) {
        this.toIATAString = toIATAString;
    }

    public void setFromIATAString(String fromIATAString) {
        this.fromIATAString = fromIATAString;
    }

    public void setArrTimeString(String arrTimeString){
        this.arrTimeString = arrTimeString;
    }

    public void setDepTimeString(String depTimeString){
        this.depTimeString = depTimeString;
    }

    public void setArrTerminalString(String arrTerminalString){
        this.arrTerminalString = arrTerminalString;
    }

    public void setDepTerminalString(String depTerminalString){
        this.depTerminalString = depTerminalString;
    }


    public void setGateString(String gateString){
        this.gateString = gateString;
    }

    public void setStatusColorString(String statusString) {
        this.statusColorString = statusString;
    }

    /**
     * Maps a color string to one of three resource colors by comparing only its red and green
     * channels. A string that Color.parseColor cannot read falls back to black, where red and
     * green are both 0, so it lands in the neutral case. For example, "#FF4000" has red 255 and
     * green 64, giving the bad color, while "#20C040" has red 32 and green 192, giving the good
     * color. The result is also kept in statusLabelColor.
     */
    private void setStatusColor(String statusCode) {
        int color = Color.BLACK;
        try {
            color = Color.parseColor(statusCode);
        } catch (Exception e){

        }

        // got a color value, now set the color appropriately
        int red = Color.red(color);
        int green = Color.green(color);
        Color.blue(color);
        if (red > green) {
            // red is higher, so go with a "bad" status
            color = getResources().getColor(R.color.textColorForStatusBad);
        } else if (green > red) {
            // green is higher, so go with a good status
            color = getResources().getColor(R.color.textColorForStatusGood);
        } else {
            // if red and green are equal, then status is questionable
            // so we use the color of some other text background on the card
            color = getResources().getColor(R.color.tableCellLabel2Color);
        }
        if (statusLabel != null)
            statusLabel.setBackgroundColor(color);

        statusLabelColor = color;

    }

    /**
     * Check-in URL and info are only stored here for callers to read back; nothing in this class
     * displays them.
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
