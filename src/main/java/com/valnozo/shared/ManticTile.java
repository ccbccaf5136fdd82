/*
 * Base for dashboard tiles that show an icon and one text or up to three text lines. Subclasses
 * inflate a layout and call onFinishInflate, which binds the child views by id. Callers then fill
 * in texts, image, activity, style and tint through setters and call applyValues, which pushes
 * them into the views. Colors come from the activity's VersionTheme. style above 1 selects the
 * theme's "2" color variants. When the pressed tint differs from the normal one, TileTouchListener
 * swaps the icon tint during touches using the theme kept from the last applyValues or setJson
 * call.
 */
package com.valnozo.shared;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class ManticTile extends LinearLayout {
    protected static final String TAG = "ManticTile";

    /**
     * Bound by id in onFinishInflate; each stays null if the inflated layout has no view with that
     * id.
     */
    protected ImageView icon;
    protected TextView singleTextView;
    protected TextView textView1;
    protected TextView textView2;
    protected TextView textView3;

    // these are set using the setters

    protected String text1;
    protected String text2;
    protected String text3;
    protected String singleText;
    protected ManticClickableLayout clickableLayout;
    protected String imageName;
    /**
     * These three flags are passed to Utils.getImageFromLocalOrRemote; imageIsShared is passed
     * negated.
     */
    protected boolean imageIsShared = true;
    protected boolean imageIsFullPath = false;
    protected boolean imageIsLocalOnly = false;
    protected Drawable image;
    protected View.OnClickListener listener;
    protected String type;
    /**
     * Values above 1, including this default of 2, pick the theme's "2" colors; 1 or less picks
     * the plain ones.
     */
    protected int style = 2;
    protected ManticActivity activity;
    protected LinearLayout singleTextViewHolder;
    protected LinearLayout multipleTextViewHolder;
    protected int useTintColor = 0; // 0: Nothing. 1: Icon tint color. 2: Icon tint color 2

    /**
     * Holds whichever of singleText or text2 was last set to a non-null value; null until then.
     */
    private String identifier;
    private boolean textAdjusted = false;
    /**
     * Refreshed from the activity by setJson and applyValues, and read later by setIconColor while
     * the tile is touched.
     */
    private VersionTheme theme;
    /**
     * Bounds of the touched view captured on ACTION_DOWN, in the coordinates of that view's
     * parent.
     */
    private Rect rect;

    public ManticTile(Context context) {
        super(context);
    }

    public ManticTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManticTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each lookup searches this tile's inflated children, so a subclass must inflate its
        // layout before calling this.
        icon = findViewById(R.id.icon);
        singleTextView = findViewById(R.id.singleTextView);
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        textView3 = findViewById(R.id.textView3);
        clickableLayout = findViewById(R.id.clickableLayout);
        multipleTextViewHolder = findViewById(R.id.multipleTextViewHolder);
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    /**
     * Set the tint color for the tile
     * @param useTintColor 0: Nothing. 1: Icon tint color. 2: Icon tint color 2
     */
    public void setUseTintColor(int useTintColor) {
        this.useTintColor = useTintColor;
    }

    public void setSingleText(String singleText) {
        this.singleText = singleText;

        // A null text leaves the previous identifier in place rather than clearing it.
        if(singleText != null) identifier = singleText;
    }

    public String getSingleText() { return singleText; }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public void setText2(String text2) {
        this.text2 = text2;

        // Because setSingleText also writes identifier, the later of the two calls with a non-null
        // value decides it.
        if(text2 != null) identifier = text2;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public void setImageName(String imageName, boolean imageIsShared, boolean imageIsFullPath, boolean imageIsLocalOnly) {
        this.imageName = imageName;
        this.imageIsShared = imageIsShared;
        this.imageIsFullPath = imageIsFullPath;
        this.imageIsLocalOnly = imageIsLocalOnly;
    }

    public void setActivity(ManticActivity activity) { this.activity = activity; }

    public void setJson(JSONObject json) {
        // Without a bound clickableLayout the JSON is dropped and the theme is not refreshed
        // either.
        if(clickableLayout != null) {
            clickableLayout.setJson(json);

            theme = null;
            if(activity != null) {
                theme = activity.getVersionTheme();
                activity.getApplicationContext();
            }
        }
    }

    /**
     * Must run after the setters and after the views are bound, since it reads only the stored
     * fields. Calling it again re-applies the current values.
     */
    public void applyValues() {
        Context context = null;

        theme = null;
        if(activity != null) {
            theme = activity.getVersionTheme();
            context = activity.getApplicationContext();
        }

        Utils.debug(TAG, "applyValues");

        // A pressed or enabled background is only built for app-in-app themes; other themes keep
        // the layout's own background.
        if(theme != null && theme.isAppInApp()) {
            StateListDrawable sld = new StateListDrawable();

            if(style > 1) {
                sld.addState(new int[]{android.R.attr.state_enabled},
                        new ColorDrawable(theme.getBackgroundColorForTableCells2()));
                sld.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted2()));
            } else {
                sld.addState(new int[]{android.R.attr.state_enabled},
                        new ColorDrawable(theme.getBackgroundColorForTableCells()));
                sld.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted()));
            }

            Utils.debug(TAG, "set background to sld");
            clickableLayout.setBackground(sld);
        }

        if(singleText != null && singleTextView != null) {
            singleTextView.setText(singleText);

            if(theme != null) {
                // Brand 12 outside app-in-app gets one fixed label color with no highlighted
                // state; otherwise a ColorStateList pairs the normal and highlighted label colors.
                if (VersionConstants.sharedinstance().brand() == 12 && !theme.isAppInApp())
                {
                    singleTextView.setTextColor(theme.getTableCellLabel1Color());
                }
                else if(context != null)
                {
                    if (style > 1) {
                        ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel1Color2(), theme.getTableCellLabel1ColorHighlighted2());
                        singleTextView.setTextColor(csl);
                        Utils.debug(TAG, "singleTextView.setTextColor sld 2");
                    } else {
                        ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel1Color(), theme.getTableCellLabel1ColorHighlighted());
                        singleTextView.setTextColor(csl);
                        Utils.debug(TAG, "singleTextView.setTextColor sld 1");
                    }
                }
                else
                {
                    // Fallback used when the theme is known but no application context was
                    // obtained.
                    singleTextView.setTextColor(theme.getTableCellLabel1Color2());
                }
            }
        }
        else {

            // Set when any of the three lines is filled, so the holder of the three lines is
            // hidden when none of them has text.
            boolean isMultiple = false;
            if(text1 != null && textView1 != null) {
                textView1.setText(text1);
                isMultiple = true;

                if(theme != null) {
                    if (VersionConstants.sharedinstance().brand() == 12 && !theme.isAppInApp())
                    {
                        textView1.setTextColor(theme.getTableCellLabel1Color());
                    }
                    else if(context != null) {
                        if (style > 1) {
                            ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel1Color2(), theme.getTableCellLabel1ColorHighlighted2());
                            textView1.setTextColor(csl);
                        } else {
                            ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel1Color(), theme.getTableCellLabel1ColorHighlighted());
                            textView1.setTextColor(csl);
                        }
                    }
                    else {
                        textView1.setTextColor(theme.getTableCellLabel1Color2());
                    }
                }

            }

            if(text2 != null && textView2 != null) {
                textView2.setText(text2);
                isMultiple = true;

                if(theme != null) {
                    if (VersionConstants.sharedinstance().brand() == 12 && !theme.isAppInApp())
                    {
                        textView2.setTextColor(theme.getTableCellLabel1Color());
                    }
                    else if(context != null) {
                        if (style > 1) {
                            // The second line takes the theme's label 3 colors, while the third
                            // line below takes the label 2 colors.
                            ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel3Color2(), theme.getTableCellLabel3ColorHighlighted2());
                            textView2.setTextColor(csl);
                        } else {
                            ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel3Color(), theme.getTableCellLabel3ColorHighlighted());
                            textView2.setTextColor(csl);
                        }
                    }
                    else {
                        textView2.setTextColor(theme.getTableCellLabel1Color2());
                    }
                }

            }

            if(text3 != null && textView3 != null) {
                textView3.setText(text3);
                isMultiple = true;

                if(theme != null) {
                    if (VersionConstants.sharedinstance().brand() == 12 && !theme.isAppInApp())
                    {
                        textView3.setTextColor(theme.getTableCellLabel1Color());
                    }
                    else if(context != null) {
                        if (style > 1) {
                            ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel2Color2(), theme.getTableCellLabel2ColorHighlighted2());
                            textView3.setTextColor(csl);
                        } else {
                            ColorStateList csl = Utils.createColorStateList(theme.getTableCellLabel2Color(), theme.getTableCellLabel2ColorHighlighted());
                            textView3.setTextColor(csl);
                        }
                    }
                    else {
                        textView3.setTextColor(theme.getTableCellLabel1Color2());
                    }
                }

            }

            if(multipleTextViewHolder != null) {
                multipleTextViewHolder.setVisibility(isMultiple ? View.VISIBLE : View.GONE);
            }
        }

        // Icon order: an explicit Drawable first, then the agency-guide drawable for brand 16,
        // then a bitmap loaded by name only if the icon is still empty.
        boolean iconFound = false;
        if(image != null && icon != null) {
            icon.setImageDrawable(image);
            iconFound = true;
        }
        else if(type.equals("AGENCY_GUIDE") && VersionConstants.sharedinstance().brand() == 16) {
            // This branch leaves iconFound false, so the fallback block below still runs and
            // forces tint mode 2.
            icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.taguide_tile));
        }
        else if(icon != null && imageName != null && activity != null && icon.getDrawable() == null){
            // Looks up a png with a 30-second timeout; a null result leaves iconFound false and
            // falls through to the type-based fallback.
            Bitmap bitmap = Utils.getImageFromLocalOrRemote(activity, imageName, "png", !imageIsShared, true, 30 * 1000L, imageIsFullPath, imageIsLocalOnly);

            if(bitmap != null) {
                icon.setImageBitmap(bitmap);
                iconFound = true;
            }
        }

        if(!iconFound) {
            if(type.equals("AGENCY_GUIDE")) {
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.taguide_tile));
            }
            else if(type.equals("\"TRAVEL_GUIDE\"")) {
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.travelguide_tile));
            }
            else if(type.equals("\"CHECK_IN\"")) {
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.check_in_tile));
            }

            // Any tile without a found icon is tinted with icon tint color 2, overriding the value
            // from setUseTintColor.
            useTintColor = 2;
        }

        // tint the icon with the chosen theme tint color
        if (useTintColor > 0) {
            // nullColor marks "no tint"; modes other than 1 and 2 keep it, so no color filter is
            // applied.
            int tintColor = VersionTheme.nullColor;
            // theme must be non-null whenever useTintColor is above 0, since it is dereferenced
            // without a check.
            if (useTintColor == 1) tintColor = theme.getIconTintColor();
            else if (useTintColor == 2) tintColor = theme.getIconTintColor2();

            if (icon != null && tintColor != VersionTheme.nullColor) {
                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);

                // The touch listener is only installed when the pressed tint differs, so there is
                // visible feedback to show.
                if(useTintColor == 1) {
                    if(theme.getIconTintColor() != theme.getIconTintColorPressed()) {
                        clickableLayout.setOnTouchListener(new TileTouchListener());
                    }
                }
                else if(useTintColor == 2) {
                    if(theme.getIconTintColor2() != theme.getIconTintColor2Pressed()) {
                        clickableLayout.setOnTouchListener(new TileTouchListener());
                    }
                }
            }
        }

        // Wired last; TileTouchListener returns false, so the click listener still receives taps.
        if(listener != null && clickableLayout != null) {
            clickableLayout.setClickable(true);
            clickableLayout.setOnClickListener(listener);
        }
    }

    /**
     * Applies the normal or pressed tint for the current mode. It does nothing when the theme is
     * null or the chosen tint is nullColor.
     */
    private void setIconColor(boolean pressed) {
        if(theme != null) {
            if (!pressed) {

                int tintColor = VersionTheme.nullColor;
                if (useTintColor == 1) tintColor = theme.getIconTintColor();
                else if (useTintColor == 2) tintColor = theme.getIconTintColor2();

                if (icon != null && tintColor != VersionTheme.nullColor)
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            else {
                int tintColor = VersionTheme.nullColor;
                if (useTintColor == 1) tintColor = theme.getIconTintColorPressed();
                else if (useTintColor == 2) tintColor = theme.getIconTintColor2Pressed();

                if (icon != null && tintColor != VersionTheme.nullColor)
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Tile width in grid units; subclasses return 1 or 2.
     */
    public int getSize() {
        return 1;
    }

    /**
     * Tracks a touch on clickableLayout to switch the icon between its pressed and normal tint. It
     * always returns false so that normal click handling continues.
     */
    class TileTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // getLeft and getTop are relative to the parent, the same space used for the move
                // test below.
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }

            // A finished, cancelled or exited gesture restores the normal tint.
            if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_HOVER_EXIT ||
                    event.getAction() == MotionEvent.ACTION_UP) {
                setIconColor(false);
            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                // Adds the view's position to the local touch point to get parent coordinates.
                // Example: a view at x 100 touched at local x 20 gives 120, which lies inside a
                // rect spanning 100 to 300.
                int currentX = Math.round(v.getX() + event.getX());
                int currentY = Math.round(v.getY() + event.getY());

                // moved out of the tile: show the unpressed color
                if(rect != null && !rect.contains(currentX, currentY)) {
                    setIconColor(false);
                }
            }

            else {
                setIconColor(true);
            }

            return false;
        }
    }
}
