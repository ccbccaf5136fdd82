/*
 * Binds list rows from maps of strings through SimpleAdapter and styles each cell as it is bound.
 * SimpleAdapter calls setViewText for text targets and setViewImage for image targets. Both read
 * the adapter's settings (table style, header style, tint mode, clickability, colors), so those
 * settings must be in place before rows are bound. Text colors and section visibility are chosen
 * per view id, and text colors are set only when a theme is present. In app-in-app mode the
 * enclosing outerTable also gets a background that changes with its pressed state. Image values
 * are parsed by prefix into bitmap loads or drawable names, and pressed icon tints come from a
 * touch listener that shares the adapter's rect field.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ManticAdapterWithImage extends SimpleAdapter {

    /**
     * Used by setViewImage for image loading and for looking up drawables by name in its own
     * package.
     */
    private Activity activity;
    /**
     * May be null; setViewText then leaves text colors alone, but setViewImage's tinting and the
     * app-in-app step call it directly.
     */
    private VersionTheme theme;
    /**
     * Value 2 selects the alternate palettes in the label color methods and in the app-in-app
     * background. Any other value gets the base palettes, and only 1 or 2 changes the app-in-app
     * background.
     */
    private int tableStyle = 1;
    /**
     * Applied only to images loaded as bitmaps; drawables found by resource name keep the view's
     * own scale type.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Value 6 also switches setViewText to nav-bar text colors with a transparent background and
     * skips the app-in-app background. ListTouchListener passes this value plus 100 while a row is
     * pressed.
     */
    private int iconTintColor = 0; // If > 0 then icons get tinted with this tint
    private int headerStyle = 0; // 0 = standard, 1 = for background images, 2 = for intro background images
    private int headerBackgroundColor = VersionTheme.nullColor; // if set force table header background color
    private int footerBackgroundColor = VersionTheme.nullColor; // if set force table footer background color
    /**
     * When true, label colors are state lists built from a normal and a highlighted color; when
     * false, a single plain color is set.
     */
    private boolean clickable = true; // turns on clickable text
    /**
     * Bounds of the last row that received ACTION_DOWN, in its parent's coordinates. Every
     * ListTouchListener this adapter creates shares it, so a new ACTION_DOWN on any row replaces
     * it.
     */
    private Rect rect;
    /**
     * Source of the resource integers and colors used for text styling.
     */
    private Context context;

    /**
     * Data, resource, from and to go to SimpleAdapter unchanged; activity and theme are only
     * stored here.
     */
    public ManticAdapterWithImage(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, Activity activity, VersionTheme theme) {
        super(context, data, resource, from, to);
        this.activity = activity;
        this.theme = theme;
        this.context = context;
    }

    /**
     * Each setter only stores a value. The value is read each time a row is bound, so a change
     * affects rows bound afterwards, while rows already bound keep their looks until they are
     * rebound.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setTableStyle(int tableStyle) {
        this.tableStyle = tableStyle;
    }

    public void setHeaderStyle(int headerStyle) {
        this.headerStyle = headerStyle;
    }

    public void setIconTintColor(int iconTintColor) {
        this.iconTintColor = iconTintColor;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public int getFooterBackgroundColor() {
        return footerBackgroundColor;
    }

    public void setFooterBackgroundColor(int footerBackgroundColor) {
        this.footerBackgroundColor = footerBackgroundColor;
    }


    @Override
    public void setViewText(TextView v, String text) {
        // Read from resources on every call; they only matter in the tint mode 6 branch below.
        int version_brand = context.getResources().getInteger(R.integer.version_brand);
        int version_sub_brand = context.getResources().getInteger(R.integer.version_sub_brand);

        // Mode 6: the text takes the nav bar tint color when both brand values are 6 and the nav
        // bar title color otherwise, and its background is cleared. None of the per-id styling
        // below runs.
        if (iconTintColor == 6) {
            if (theme != null) {
                if (version_brand == 6 && version_sub_brand == 6) {
                    v.setTextColor(theme.getNavBarTintColor());
                } else {
                    v.setTextColor(theme.getNavBarTitleColor());
                }
            }
            v.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // This view's text is used as a key, not as content. "timeline_block_tripgap" or
            // "timeline_block" picks the matching drawable for the changeableBackground view found
            // from v's root view, and that view must be a LinearLayout. Any other text, or a
            // missing view, changes nothing, and super.setViewText still writes the text into v
            // afterwards.
            if (v.getId() == R.id.fakeForBackground) {
                View outerTable = v.getRootView().findViewById(R.id.changeableBackground);
                if (outerTable == null) {
                    // can do nothing here because outerTable isn't present
                } else if (outerTable instanceof LinearLayout) {
                    LinearLayout outerTableLL = (LinearLayout) outerTable;

                    if (text.equals("timeline_block_tripgap")) {
                        outerTable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block_tripgap));
                    } else if (text.equals("timeline_block")) {
                        outerTable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block));
                    }
                }
            } else {
                // Empty or null text hides the header entirely, so a row without a section title
                // takes no space. The two checks below apply the same rule to footers and detail
                // text.
                if (v.getId() == R.id.sectionHeader) {
                    if (text == null || text.length() == 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }

                if (v.getId() == R.id.sectionFooter) {
                    if (text == null || text.length() == 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }

                if (v.getId() == R.id.detailText) {
                    if (text == null || text.length() == 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }

                // work out colors for individual views
                if (theme != null) {
                    // Text color follows headerStyle through the theme getter of the same name: 0
                    // is standard, 1 is over a background image, 2 is over an intro background
                    // image, and any other value leaves the color unchanged. The background is
                    // always reset: to headerBackgroundColor when it differs from
                    // VersionTheme.nullColor, otherwise to transparent.
                    if (v.getId() == R.id.sectionHeader) {
                        if (theme == null) {
                            if (headerStyle == 0) {
                                v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColor));
                            } else if (headerStyle == 1) {
                                v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));
                            } else if (headerStyle == 2) {
                                v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro));
                            }
                        } else {
                            if (headerStyle == 0) {
                                v.setTextColor(theme.getTableHeaderTextColor());
                            } else if (headerStyle == 1) {
                                v.setTextColor(theme.getTableHeaderTextColorForBackgroundImage());
                            } else if (headerStyle == 2) {
                                v.setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());
                            }
                        }

                        if (headerBackgroundColor != VersionTheme.nullColor) {
                            v.setBackgroundColor(headerBackgroundColor);
                        } else {
                            v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                        }
                    }

                    // Footer colors map differently from headers. 2 uses the intro footer color, 1
                    // shares the header color for background images, and every other value, 0
                    // included, uses the standard screen text color. The background follows
                    // footerBackgroundColor the same way the header's follows
                    // headerBackgroundColor.
                    if (v.getId() == R.id.sectionFooter) {
                        if (theme == null) {
                            if (headerStyle == 2) {
                                v.setTextColor(context.getResources().getColor(R.color.tableFooterTextColorForBackgroundImageIntro));
                            } else if (headerStyle == 1) {
                                v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));
                            } else {
                                v.setTextColor(context.getResources().getColor(R.color.textColorForStandardScreen));
                            }
                        } else {
                            if (headerStyle == 2) {
                                v.setTextColor(theme.getTableFooterTextColorForBackgroundImageIntro());
                            } else if (headerStyle == 1) {
                                v.setTextColor(theme.getTableHeaderTextColorForBackgroundImage());
                            } else {
                                v.setTextColor(theme.getTextColorForStandardScreen());
                            }
                        }

                        if (footerBackgroundColor != VersionTheme.nullColor) {
                            v.setBackgroundColor(footerBackgroundColor);
                        } else {
                            v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                        }
                    }

                    // Each label id is tied to one palette: title text to label 1, both detail
                    // texts to label 2, and standout, date and day texts to label 3.
                    if (v.getId() == R.id.titleText) {
                        setLabel1TextColors(v);
                    }

                    if (v.getId() == R.id.detailText || v.getId() == R.id.detailText2) {
                        setLabel2TextColors(v);
                    }

                    if (v.getId() == R.id.standoutText || v.getId() == R.id.dateText || v.getId() == R.id.dayText) {
                        setLabel3TextColors(v);
                    }
                }
            }
        }

        // SimpleAdapter's own binding writes the text; everything above only sets color,
        // background and visibility.
        super.setViewText(v, text);

        // Any exception here, including one from a null theme, is swallowed after its message is
        // printed, so binding does not fail on this step.
        try {
            // Mode 6 is excluded, so its rows keep their nav-bar look without a cell background.
            if (theme.isAppInApp() && iconTintColor != 6) {
                try {
                    // Find the enclosing outerTable, at most four levels up
                    View outerTable = null;
                    View parent = v;
                    // Walks up at most four ancestors from v looking for the outerTable id, and
                    // setting i to 4 ends the loop on the first match. Example: for v inside a
                    // LinearLayout inside outerTable, the match comes at i = 1 and the loop stops
                    // with outerTable set.
                    for (int i = 0; parent.getParent() != null && i < 4; i++) {
                        parent = (View) parent.getParent();
                        if (parent != null && parent.getId() == R.id.outerTable) {
                            outerTable = parent;
                            i = 4;
                        }
                    }

                    // Override background colour
                    if (outerTable != null) {
                        // StateListDrawable uses the first entry whose states match, so the
                        // pressed color is added before the enabled one. Reversed, an enabled cell
                        // would never show the pressed color.
                        if (tableStyle == 1) {
                            StateListDrawable colorDrawable = new StateListDrawable();
                            colorDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted()));
                            colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(theme.getBackgroundColorForTableCells()));
                            outerTable.setBackground(colorDrawable);
                        } else if (tableStyle == 2) {
                            // Style 2 also shows the highlighted color while the cell is selected.
                            // Any tableStyle other than 1 or 2 leaves the outerTable background
                            // untouched.
                            StateListDrawable colorDrawable = new StateListDrawable();
                            colorDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted2()));
                            colorDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(theme.getBackgroundColorForTableCellsHighlighted2()));
                            colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(theme.getBackgroundColorForTableCells2()));
                            outerTable.setBackground(colorDrawable);
                        }
                    }
                } catch (Exception ex) {
                    Utils.error("ManticAdapter", "Problem setting appInApp colours", ex);
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

    }

    /**
     * Picks the title color from palette 1, using the "2" variants when tableStyle is 2 and the
     * base ones otherwise. When clickable, Utils.createColorStateList pairs the normal color with
     * the highlighted one; otherwise a single color is set. Without a theme, the same choices come
     * from color resources.
     */
    private void setLabel1TextColors(TextView view) {
        if (clickable) {
            if (theme == null) {
                if (tableStyle == 2) {
                    view.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel1Color2), context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted2)));
                } else {
                    view.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel1Color), context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted)));
                }
            } else {
                if (tableStyle == 2) {
                    view.setTextColor(Utils.createColorStateList(theme.getTableCellLabel1Color2(), theme.getTableCellLabel1ColorHighlighted2()));
                } else {
                    view.setTextColor(Utils.createColorStateList(theme.getTableCellLabel1Color(), theme.getTableCellLabel1ColorHighlighted()));
                }
            }
        } else {
            if (theme == null) {
                if (tableStyle == 2) {
                    view.setTextColor(context.getResources().getColor(R.color.tableCellLabel1Color2));
                } else {
                    view.setTextColor(context.getResources().getColor(R.color.tableCellLabel1Color));
                }
            } else {
                if (tableStyle == 2) {
                    view.setTextColor(theme.getTableCellLabel1Color2());
                } else {
                    view.setTextColor(theme.getTableCellLabel1Color());
                }
            }
        }
    }

    /**
     * Same choice as setLabel1TextColors with the label 2 colors; setViewText uses it for
     * detailText and detailText2.
     */
    private void setLabel2TextColors(TextView view) {
        if (clickable) {
            if (theme == null) {
                if (tableStyle == 2) {
                    view.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel2Color2), context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted2)));
                } else {
                    view.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel2Color), context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted)));
                }
            } else {
                if (tableStyle == 2) {
                    view.setTextColor(Utils.createColorStateList(theme.getTableCellLabel2Color2(), theme.getTableCellLabel2ColorHighlighted2()));
                } else {
                    view.setTextColor(Utils.createColorStateList(theme.getTableCellLabel2Color(), theme.getTableCellLabel2ColorHighlighted()));
                }
            }
        } else {
            if (theme == null) {
                if (tableStyle == 2) {
                    view.setTextColor(context.getResources().getColor(R.color.tableCellLabel2Color2));
                } else {
                    view.setTextColor(context.getResources().getColor(R.color.tableCellLabel2Color));
                }
            } else {
                if (tableStyle == 2) {
                    view.setTextColor(theme.getTableCellLabel2Color2());
                } else {
                    view.setTextColor(theme.getTableCellLabel2Color());
                }
            }
        }
    }

    /**
     * Same choice as setLabel1TextColors with the label 3 colors, used for standout, date and day
     * texts.
     */
    private void setLabel3TextColors(TextView view) {
        if (clickable) {
            if (theme == null) {
                if (tableStyle == 2) {
                    view.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel3Color2), context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted2)));
                } else {
                    view.setTextColor(Utils.createColorStateList(context.getResources().getColor(R.color.tableCellLabel3Color), context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted)));
                }
            } else {
                if (tableStyle == 2) {
                    view.setTextColor(Utils.createColorStateList(theme.getTableCellLabel3Color2(), theme.getTableCellLabel3ColorHighlighted2()));
                } else {
                    view.setTextColor(Utils.createColorStateList(theme.getTableCellLabel3Color(), theme.getTableCellLabel3ColorHighlighted()));
                }
            }
        } else {
            if (theme == null) {
                if (tableStyle == 2) {
                    view.setTextColor(context.getResources().getColor(R.color.tableCellLabel3Color2));
                } else {
                    view.setTextColor(context.getResources().getColor(R.color.tableCellLabel3Color));
                }
            } else {
                if (tableStyle == 2) {
                    view.setTextColor(theme.getTableCellLabel3Color2());
                } else {
                    view.setTextColor(theme.getTableCellLabel3Color());
                }
            }
        }
    }


    /**
     * Called by SimpleAdapter for image targets. value must not be null, since equals is called on
     * it first.
     */
    @Override
    public void setViewImage(ImageView v, String value) {
        // Made visible first because an image hidden by "none" on an earlier bind of a reused row
        // would otherwise stay hidden.
        v.setVisibility(View.VISIBLE);

        if (value.equals("none")) {
            v.setVisibility(View.GONE);
        } else {

            Bitmap bitmap;

            // Could be a local image link... in which case pass to Utils.getImageFromLocalOrRemote
            if (value.startsWith("get__f_t_t_")) {
                // The longer "get__f_t_t_" prefix must be tested before "get__f_t_", which it
                // starts with; otherwise it would be cut at 9 characters and leave "t_" on the
                // name. Example: "get__f_t_t_logo" loses 11 characters to give "logo".
                value = value.substring(11);
                // The letters in each prefix set the fourth and fifth arguments (f is false, t is
                // true). Only this longest prefix also sets the seventh argument to true.
                bitmap = Utils.getImageFromLocalOrRemote(activity, value, "png", false, true, 2000L, true, false);
                v.setScaleType(scaleType);
                v.setImageBitmap(bitmap);
            } else if (value.startsWith("get__f_t_")) {
                value = value.substring(9);
                bitmap = Utils.getImageFromLocalOrRemote(activity, value, "png", false, true, 2000L, false, false);
                v.setScaleType(scaleType);
                v.setImageBitmap(bitmap);
            } else if (value.startsWith("get__t_f_")) {
                value = value.substring(9);
                bitmap = Utils.getImageFromLocalOrRemote(activity, value, "png", true, false, 2000L, false, false);
                v.setScaleType(scaleType);
                v.setImageBitmap(bitmap);

            } else if (value.startsWith("get__t_t_")) {
                value = value.substring(9);
                bitmap = Utils.getImageFromLocalOrRemote(activity, value, "png", true, true, 2000L, false, false);
                v.setScaleType(scaleType);
                v.setImageBitmap(bitmap);

            } else if (value.startsWith("get__f_f_")) {
                value = value.substring(9);
                bitmap = Utils.getImageFromLocalOrRemote(activity, value, "png", false, false, 2000L, false, false);
                v.setScaleType(scaleType);
                v.setImageBitmap(bitmap);

            } else if (value.startsWith("url__")) {
                // Everything after the five-character prefix is passed to Utils.getRemoteImage as
                // is.
                value = value.substring(5);
                bitmap = Utils.getRemoteImage(value, 2000L);
                v.setScaleType(scaleType);
                v.setImageBitmap(bitmap);
            } else if (value.length() > 0) {
                Drawable drawable = null;
                try {
                    // Any other non-empty value is a drawable name in the activity's package.
                    // getIdentifier returns 0 for an unknown name, getDrawable then throws, and
                    // the catch leaves drawable null so the image is cleared.
                    drawable = activity.getResources().getDrawable(activity.getResources().getIdentifier(value, "drawable", activity.getPackageName()));
                } catch (Exception ex) {
                    // can't find image just leave blank
                }
                v.setImageDrawable(drawable);
            } else {
                // An empty value clears the image but keeps the view visible, unlike "none".
                v.setImageDrawable(null);
            }
        }

        // Tinting applies to every image except pinImage, whichever branch loaded it, hidden
        // "none" images included. A touch listener is attached to the parent row only when the
        // theme's pressed tint for mode 1 or 2 differs from its normal tint. It is set again on
        // each bind and replaces the previous one.
        if (iconTintColor > 0) {
            if (v.getId() != R.id.pinImage) {
                theme.setIconTintColor(v, iconTintColor);
                if ((iconTintColor == 1 && theme.getIconTintColorPressed() != theme.getIconTintColor())
                        || (iconTintColor == 2 && theme.getIconTintColor2Pressed() != theme.getIconTintColor2())) {
                    ((View) v.getParent()).setOnTouchListener(new ListTouchListener());
                }
            }
        }
    }

    /**
     * On click, finds the first ImageView child of the clicked view and restores its normal tint.
     * A clicked view that is not a ViewGroup throws inside the try, and nothing is tinted.
     */
    class ListClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.debug("ManticAdaptorWithImage", "Action = click");
            ImageView iv = null;
            try {
                // Setting i to the child count stops the loop at the first ImageView.
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View view = ((ViewGroup) v).getChildAt(i);
                    if (view instanceof ImageView) {
                        iv = (ImageView) view;
                        i = ((ViewGroup) v).getChildCount();
                    }
                }
            } catch (Exception ex) {
            }
            if (iv != null) {
                theme.setIconTintColor(iv, iconTintColor);
            }
        }
    }

    /**
     * Tints the row's first ImageView with the pressed value iconTintColor + 100 (1 becomes 101)
     * on ACTION_DOWN and on any other unlisted action. It goes back to iconTintColor on up,
     * cancel, hover exit, or a move outside the bounds recorded on down.
     */
    class ListTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            ImageView iv = null;
            try {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View view = ((ViewGroup) v).getChildAt(i);
                    if (view instanceof ImageView) {
                        iv = (ImageView) view;
                        i = ((ViewGroup) v).getChildCount();
                    }
                }
            } catch (Exception ex) {
            }
            if (iv != null) {
                Utils.debug("ManticAdaptorWithImage", "Action = " + ev.getAction());
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // Bounds are in the parent's coordinates, so the move check below adds v's
                    // position to the event's view-relative point.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                }
                if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_HOVER_EXIT || ev.getAction() == MotionEvent.ACTION_UP) {
                    theme.setIconTintColor(iv, iconTintColor);
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Example: with rect from 0,100 to 480,200 and v at y 100, a move at event y
                    // -20 gives 80, which is outside rect, so the normal tint returns while the
                    // finger is still down. rect is null only until the first ACTION_DOWN reaches
                    // this adapter.
                    if (rect != null && !rect.contains(Math.round(v.getX() + ev.getX()), Math.round(v.getY() + ev.getY()))) {
                        theme.setIconTintColor(iv, iconTintColor);
                    }
                } else {
                    theme.setIconTintColor(iv, iconTintColor + 100);
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch and click
            // handling still run.
            return false;
        }
    }

}
