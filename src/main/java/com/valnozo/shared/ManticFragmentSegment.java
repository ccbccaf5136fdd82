/*
 * Base fragment for one segment card. When the view is built, it inflates the layout, finds four
 * buttons and a whole-card clickable layout, and sets up each button from its stored type and
 * listener. Each button with a type other than null or BLANK gets a label and an icon drawn above
 * the label. Any other button is hidden. Button types, button listeners, the whole-card listener
 * and type, and the JSON are read only while the view is being built. Values set later do not
 * reach the views until setUpButtons or setWholeClick runs again. The other fields hold plain data
 * that the class stores and returns.
 */
package com.valnozo.shared;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnozo.shared2.Enums;

import org.json.JSONObject;

public abstract class ManticFragmentSegment extends Fragment
{
    /**
     * Log tag passed to Utils.error when the whole-click layout cannot be found.
     */
    protected static final String TAG = "ManticFragmentSegment";

    // variables to set in the mainapp file
    protected VersionTheme theme = null;


    private Enums.Page page;
    private JSONObject json;
    private String info;
    /**
     * Starts as "" rather than null, so getSegmentType returns an empty string when it was never
     * set.
     */
    private String segmentType = ""; // may or may not exist
    private String locName;
    private String tagid;
    private int carouselNum;

    /**
     * Boxed Doubles so that null can mean no coordinate was set. A plain double would default to
     * 0.0, which is a real position.
     */
    private Double longitude = null;
    private Double latitude  = null;
    private String mapMarkerTitle = "";
    private String goToURL;
    private String tripGapType = "";

    // buttons here
    public ManticSegmentButton button1;
    public ManticSegmentButton button2;
    public ManticSegmentButton button3;
    public ManticSegmentButton button4;
    // types to set in mainapp
    protected Enums.SegmentButtonType button1Type = Enums.SegmentButtonType.BLANK;
    protected Enums.SegmentButtonType button2Type = Enums.SegmentButtonType.BLANK;
    protected Enums.SegmentButtonType button3Type = Enums.SegmentButtonType.BLANK;
    protected Enums.SegmentButtonType button4Type = Enums.SegmentButtonType.BLANK;
    // click handling
    private ManticClickableLayout wholeClick;
    /**
     * Attached in setUpButtons only when non-null. A null listener leaves the button's existing
     * listener in place.
     */
    protected View.OnClickListener button1Listener;
    protected View.OnClickListener button2Listener;
    protected View.OnClickListener button3Listener;
    protected View.OnClickListener button4Listener;
    /**
     * Applied to the whole-card layout in setWholeClick. A null value is skipped, not cleared.
     */
    private View.OnClickListener wholeListener;
    private String wholeClickType;

    /**
     * Passes false for attachToRoot because the fragment's container attaches the returned view
     * itself. findElements must run before returning so the buttons are wired.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_segment, container, false);
        findElements(v);
        return v;
    }

    /**
     * Each button gets a back reference to this fragment through setSegment. A missing id
     * (NullPointerException) or a view of the wrong class (ClassCastException) is caught and only
     * printed. Every step after the failing one is then skipped. For example, if button2 is
     * missing, buttons 3 and 4, the whole-click layout and both set-up calls stay undone.
     */
    protected void findElements(View v){
        try {
            button1 = (ManticSegmentButton) v.findViewById(R.id.button1);
            button1.setSegment(this);
            button2 = (ManticSegmentButton) v.findViewById(R.id.button2);
            button2.setSegment(this);
            button3 = (ManticSegmentButton) v.findViewById(R.id.button3);
            button3.setSegment(this);
            button4 = (ManticSegmentButton) v.findViewById(R.id.button4);
            button4.setSegment(this);
            wholeClick = (ManticClickableLayout) v.findViewById(R.id.wholeClick);
            setUpButtons();
            setWholeClick();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    private void setButton1Type(Enums.SegmentButtonType buttonType){
        this.button1Type = buttonType;
    }
    private void setButton2Type(Enums.SegmentButtonType buttonType){
        this.button2Type = buttonType;
    }
    private void setButton3Type(Enums.SegmentButtonType buttonType){
        this.button3Type = buttonType;
    }
    private void setButton4Type(Enums.SegmentButtonType buttonType){
        this.button4Type = buttonType;
    }

    /**
     * Maps positions 1 to 4 onto the four type fields. Any other number is ignored silently, so
     * setButtonType(5, MAP) changes nothing.
     */
    public void setButtonType(int order, Enums.SegmentButtonType buttonType) {
        if(order == 1)
            setButton1Type(buttonType);
        else if(order == 2)
            setButton2Type(buttonType);
        else if(order == 3)
           setButton3Type(buttonType);
        else if(order == 4)
            setButton4Type(buttonType);
    }

    /**
     * Runs once per button, in the same steps each time. It needs findElements to have filled the
     * button fields, or it throws a NullPointerException.
     */
    public void setUpButtons(){
        // make the button 1
        if(this.button1Type != null && this.button1Type != Enums.SegmentButtonType.BLANK){
            button1.setText(this.getButtonText(this.button1Type));
            Drawable image = this.getButtonDrawable(this.button1Type);
            int h = image.getIntrinsicHeight();
            int w = image.getIntrinsicWidth();
            // setCompoundDrawables draws the icon using the drawable's own bounds. Without this
            // line the icon would have empty bounds and not show. The bounds are set to the icon's
            // natural size, for example 48×48 stays 48×48.
            image.setBounds(0, 0, w, h);
            // The icon goes in the top slot only, so it sits above the label text.
            button1.setCompoundDrawables(null, image, null, null);
            button1.setVisibility(View.VISIBLE);
            if(button1Listener != null)
                button1.setOnClickListener(button1Listener);
        }
        else
            button1.setVisibility(View.GONE);
        // make the button 2
        if(this.button2Type != null && this.button2Type != Enums.SegmentButtonType.BLANK){
           button2.setText(this.getButtonText(this.button2Type));
           Drawable image = this.getButtonDrawable(this.button2Type);
           int h = image.getIntrinsicHeight();
           int w = image.getIntrinsicWidth();
           image.setBounds(0, 0, w, h);
           button2.setCompoundDrawables(null, image, null, null);
           button2.setVisibility(View.VISIBLE);
           if(button2Listener != null)
               button2.setOnClickListener(button2Listener);
        }
        else
            button2.setVisibility(View.GONE);
        // make the button 3
        if(this.button3Type != null && this.button3Type != Enums.SegmentButtonType.BLANK){
           button3.setText(this.getButtonText(this.button3Type));
           Drawable image = this.getButtonDrawable(this.button3Type);
           int h = image.getIntrinsicHeight();
           int w = image.getIntrinsicWidth();
           image.setBounds(0, 0, w, h);
           button3.setCompoundDrawables(null, image, null, null);
           button3.setVisibility(View.VISIBLE);
           if(button3Listener != null)
               button3.setOnClickListener(button3Listener);
        }
        else
            button3.setVisibility(View.GONE);
        // make the button 4
        if(this.button4Type != null && this.button4Type != Enums.SegmentButtonType.BLANK){
           button4.setText(this.getButtonText(this.button4Type));
           Drawable image = this.getButtonDrawable(this.button4Type);
           int h = image.getIntrinsicHeight();
           int w = image.getIntrinsicWidth();
           image.setBounds(0, 0, w, h);
           button4.setCompoundDrawables(null, image, null, null);
           button4.setVisibility(View.VISIBLE);
           if(button4Listener != null)
               button4.setOnClickListener(button4Listener);
        }
        else
            button4.setVisibility(View.GONE);
    }

    /**
     * Maps a type to a string resource through an if-else chain. Some types share a label: CHECKIN
     * and CHECKIN_RAIL both use the check-in text, and DETAILS and FLIGHT_DETAILS both use the
     * details text. A type not in the chain returns "". getString needs the fragment to be
     * attached to an activity.
     */
    protected String getButtonText(Enums.SegmentButtonType buttonType){
        // check for null is already been done before here
        String buttonName = "";
        if(buttonType == Enums.SegmentButtonType.BLANK)
            buttonName = "";
        else if(buttonType == Enums.SegmentButtonType.CHECKIN)
            buttonName = getString(R.string.button_Check_in);
        else if(buttonType == Enums.SegmentButtonType.CHECKIN_RAIL)
            buttonName = getString(R.string.button_Check_in);
        else if(buttonType == Enums.SegmentButtonType.DETAILS)
            buttonName = getString(R.string.button_Details);
        else if(buttonType == Enums.SegmentButtonType.FLIGHT_DETAILS)
            buttonName = getString(R.string.button_Details);
        else if(buttonType == Enums.SegmentButtonType.EDIT)
            buttonName = getString(R.string.button_Edit);
        else if(buttonType == Enums.SegmentButtonType.GUIDE)
            buttonName = getString(R.string.button_Guide);
        else if(buttonType == Enums.SegmentButtonType.INVOICE)
            buttonName = getString(R.string.button_Invoice);
        else if(buttonType == Enums.SegmentButtonType.MAP)
            buttonName = getString(R.string.button_Map);
        else if(buttonType == Enums.SegmentButtonType.STATUS_RAIL)
            buttonName = getString(R.string.button_status);
        else if(buttonType == Enums.SegmentButtonType.TICKET_PDF)
            buttonName = getString(R.string.button_Ticket);
        else if(buttonType == Enums.SegmentButtonType.SHARE)
            buttonName = getString(R.string.button_Share);
        else if(buttonType == Enums.SegmentButtonType.TIMELINE)
            buttonName = getString(R.string.button_Timeline);
        else if(buttonType == Enums.SegmentButtonType.WEATHER)
            buttonName = getString(R.string.button_Weather);
        return buttonName;
    }
    /**
     * Uses the same mapping style as getButtonText. CHECKIN_RAIL reuses the check-in icon and
     * FLIGHT_DETAILS reuses the details icon. A type not in the chain falls back to the blank
     * icon, so setUpButtons does not receive a null from this method because a type was missing
     * from the chain.
     */
    protected Drawable getButtonDrawable(Enums.SegmentButtonType buttonType){
        // check for null is already been done before here
        if(buttonType == Enums.SegmentButtonType.BLANK)
            return getResources().getDrawable(R.drawable.button_blank);
        else if(buttonType == Enums.SegmentButtonType.CHECKIN)
            return getResources().getDrawable(R.drawable.button_checkin);
        else if(buttonType == Enums.SegmentButtonType.CHECKIN_RAIL)
            return getResources().getDrawable(R.drawable.button_checkin);
        else if(buttonType == Enums.SegmentButtonType.DETAILS)
            return getResources().getDrawable(R.drawable.button_details);
        else if(buttonType == Enums.SegmentButtonType.FLIGHT_DETAILS)
            return getResources().getDrawable(R.drawable.button_details);
        else if(buttonType == Enums.SegmentButtonType.EDIT)
            return getResources().getDrawable(R.drawable.button_edit);
        else if(buttonType == Enums.SegmentButtonType.GUIDE)
            return getResources().getDrawable(R.drawable.button_guide);
        else if(buttonType == Enums.SegmentButtonType.INVOICE)
            return getResources().getDrawable(R.drawable.button_invoice);
        else if(buttonType == Enums.SegmentButtonType.MAP)
            return getResources().getDrawable(R.drawable.button_map);
        else if(buttonType == Enums.SegmentButtonType.SHARE)
            return getResources().getDrawable(R.drawable.button_share);
        else if(buttonType == Enums.SegmentButtonType.STATUS_RAIL)
            return getResources().getDrawable(R.drawable.button_rail_status);
        else if(buttonType == Enums.SegmentButtonType.TICKET_PDF)
            return getResources().getDrawable(R.drawable.button_ticket);
        else if(buttonType == Enums.SegmentButtonType.TIMELINE)
            return getResources().getDrawable(R.drawable.button_timeline);
        else if(buttonType == Enums.SegmentButtonType.WEATHER)
            return getResources().getDrawable(R.drawable.button_weather);
        else
            return getResources().getDrawable(R.drawable.button_blank);
    }


    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public View.OnClickListener getButton1Listener(){
       return button1Listener;
    }

    private void setButton1Listener(View.OnClickListener button1Listener){
        this.button1Listener = button1Listener;
    }
    private void setButton2Listener(View.OnClickListener button2Listener){
        this.button2Listener = button2Listener;
    }
    private void setButton3Listener(View.OnClickListener button3Listener){
        this.button3Listener = button3Listener;
    }
    private void setButton4Listener(View.OnClickListener button4Listener){
        this.button4Listener = button4Listener;
    }

    /**
     * Uses the same 1 to 4 numbering as setButtonType. Other numbers are ignored. The listener is
     * only stored, so it takes effect when setUpButtons next runs.
     */
    public void setButtonListener(int listenerNum, View.OnClickListener clickListener){
      if(listenerNum == 1)
          setButton1Listener(clickListener);
      else if(listenerNum == 2)
          setButton2Listener(clickListener);
      else if(listenerNum == 3)
          setButton3Listener(clickListener);
      else if(listenerNum == 4)
          setButton4Listener(clickListener);
    }

    /**
     * Makes the layout clickable even when no listener is set. The JSON and the type are passed on
     * only when non-null, so the layout keeps its earlier values otherwise. A null layout is only
     * logged, with no exception.
     */
    public void setWholeClick(){
      if(wholeClick != null) {
          wholeClick.setClickable(true);
          if (wholeListener != null)
              wholeClick.setOnClickListener(wholeListener);
          if (this.getJson() != null) {
              wholeClick.setJson(this.getJson());
          }
          if (wholeClickType != null)
              wholeClick.setType(wholeClickType);
      }
      else
          Utils.error(TAG,"wholeClick layout was null");
    }

    /**
     * Stays null until setLongitude is called. Callers must check for null before unboxing.
     */
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getMapMarkerTitle() {
        return mapMarkerTitle;
    }

    public void setMapMarkerTitle(String mapMarkerTitle) {
        this.mapMarkerTitle = mapMarkerTitle;
    }

    public String getGoToURL() {
        return goToURL;
    }

    public void setGoToURL(String goToURL) {
        this.goToURL = goToURL;
    }

    public String getTripGapType() {
        return tripGapType;
    }

    public void setTripGapType(String tripGapType) {
        this.tripGapType = tripGapType;
    }

    public Enums.Page getPage() {
        return page;
    }

    public void setPage(Enums.Page page) {
        this.page = page;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getSegmentType() {
        return segmentType;
    }

    public void setSegmentType(String segmentType) {
        this.segmentType = segmentType;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public String getTagid() {
        return tagid;
    }

    public void setTagid(String tagid) {
        this.tagid = tagid;
    }

    /**
     * Defaults to 0 when never set.
     */
    public int getCarouselNum() {
        return carouselNum;
    }

    public void setCarouselNum(int carouselNum) {
        this.carouselNum = carouselNum;
    }

    /**
     * Only stored in the protected field here. Subclasses may read it.
     */
    public void setTheme(VersionTheme theme) {
        this.theme = theme;
    }

    public void setWholeListener(View.OnClickListener wholeListener) {
        this.wholeListener = wholeListener;
    }


    /**
     * Passed to the whole-click layout in setWholeClick, and skipped there when null.
     */
    public void setWholeClickType(String wholeClickType) {
        this.wholeClickType = wholeClickType;
    }
}
