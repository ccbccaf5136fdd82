/*
 * Shows one train segment of a trip. Callers hand over texts, images, colours, a click listener
 * and a warning through setters before the view exists. onCreateView inflates the layout,
 * findElements looks up the child views, and setUp copies each stored value into its view,
 * colouring it from the activity's theme. Brand value 20 gets a different set of theme colours.
 * setUp is reached only through onCreateView, so values set after the view is created are not
 * shown until the view is built again. A missing value clears the label's text or hides its view,
 * and the check-in URL and info are only stored for callers to read back.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

public class ManticFragmentSegmentTrain extends ManticFragmentSegment {

    protected TextView serviceNoLabel;
    protected TextView dateLabel;
    protected ImageView carrierImageView;
    protected ImageView iconView;
    protected TextView classLabel;
    protected TextView fromLabel;
    protected TextView toLabel;
    protected TextView refLabel;
    protected TextView depTimeLabel;
    protected TextView arrTimeLabel;
    protected TextView depPlatformLabel;
    protected TextView arrPlatformLabel;

    /**
     * Zero means no custom background, and setUp then takes the class label's background from the
     * theme instead.
     */
    private int classLabelColor = 0;

    private String serviceNo;
    private String dateString;
    private Bitmap carrierImage;
    private Drawable iconViewDrawable;
    private String classString;
    private String fromString;
    private String toString;
    private String refString;
    private String depTimeString;
    private String arrTimeString;
    private String depPlatformString;
    private String arrPlatformString;

    private ManticClickableLayout wholeClick;
    private View.OnClickListener wholeListener;

    private String seatString;
    private TextView seatLabel;
    private TextView seatTitleLabel;
    /**
     * setUp compares against the literal "seat": exactly this value shows the seat subtitle, and
     * any other string shows the duration subtitle.
     */
    private String seatTitleString = "seat";

    private String checkInURL;
    private String checkInInfo;

    private String warningText;


    private LinearLayout warningView;
    private TextView warningLabel;
    private ImageButton warningXButton;
    /**
     * Tint for the icon view, applied only when greater than zero; the default zero leaves the
     * icon untinted.
     */
    private int iconTintColor = 0;

    /**
     * Same rule as iconTintColor, but for the carrier image: only values greater than zero are
     * applied.
     */
    private int iconTintColorCarrier = 0;
    public void setIconTintColor(int value) {
        iconTintColor = value;
    }

    public void setIconTintColorCarrier(int value) {
        iconTintColorCarrier = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        final View returnView = inflater.inflate(R.layout.fragment_segment_train, container, false);
        // findElements must run before setUp, which reads the view fields it fills; a view absent
        // from the layout stays null, and setUp skips it or only clears it.
        findElements(returnView);
        setUp();
        return returnView;
    }

    private void setUp() {
        // Read once and reused for every colour choice below; 20 selects the alternate palette.
        int brand = VersionConstants.sharedinstance().brand();
        VersionConstants.sharedinstance().subBrand();

        // The cast sits in the try so that a host activity that is not a ManticActivity is logged
        // rather than crashing; theme then keeps whatever value it already had. When theme is
        // null, the text colours below stay at their layout defaults.
        try {
            ManticActivity activity = (ManticActivity) this.getActivity();
            if (activity != null) {
                theme = activity.getVersionTheme();
            }
        } catch (Exception e) {
            Utils.error("ManticFragmentSegment", "", e);
        }

        // Each label below follows the same pattern: set its text and theme colour when both the
        // view and its value exist, otherwise blank the text so the layout keeps its size.
        if (serviceNoLabel != null && serviceNo != null) {
            serviceNoLabel.setText(this.serviceNo);
            if (theme != null) {
                serviceNoLabel.setTextColor(theme.getNavBarTitleColor());
                if (theme != null) {
                    if (brand == 20) {
                        serviceNoLabel.setBackgroundColor(theme.getBackgroundColorForTableCells2());
                    } else {
                        serviceNoLabel.setBackgroundColor(theme.getNavBarBarTintColor());
                    }
                }
            }
        } else {
            if (serviceNoLabel != null) {
                serviceNoLabel.setText("");
            }
        }

        if (dateString != null && dateLabel != null) {
            dateLabel.setText(dateString);
            if (theme != null) {
                if (brand == 20) {
                    dateLabel.setTextColor(theme.getTextColorForStandardScreen());
                } else {
                    dateLabel.setTextColor(theme.getTableCellLabel3Color());
                }
            }
        } else {
            if (dateLabel != null) {
                dateLabel.setText("");
            }
        }

        // Unlike the text labels, a missing carrier image removes the view with GONE, so it takes
        // no space.
        if (carrierImage != null && carrierImageView != null) {
            carrierImageView.setImageBitmap(carrierImage);

            if (iconTintColorCarrier > 0) {
                theme.setIconTintColor(carrierImageView, iconTintColorCarrier);
            }
        } else {
            if (carrierImageView != null) {
                carrierImageView.setVisibility(View.GONE);
            }
        }

        // Without a drawable the icon is hidden with GONE; the tint is applied after the drawable
        // has been set.
        if (iconView != null) {
            if (iconViewDrawable != null) {
                iconView.setImageDrawable(iconViewDrawable);
            } else {
                iconView.setVisibility(View.GONE);
            }

            if (iconTintColor > 0) {
                theme.setIconTintColor(iconView, iconTintColor);
            }

            if (iconViewDrawable != null) {
                iconView.setImageDrawable(iconViewDrawable);
            }
        }

        // The class text is forced to white and sits on the background chosen in the next block.
        if (classString != null && classLabel != null) {
            classLabel.setText(classString);

            classLabel.setTextColor(Color.WHITE);

        } else {
            if (classLabel != null) {
                classLabel.setText("");
            }
        }

        // Evaluated whether or not class text was set. A custom colour wins; otherwise the theme
        // picks the background, and with no theme the layout default remains.
        if (classLabelColor != 0 && classLabel != null) {
            classLabel.setBackgroundColor(classLabelColor);
        } else {
            if (classLabel != null) {
                if (theme != null) {
                    if (brand == 20) {
                        classLabel.setBackgroundColor(theme.getBackgroundColorForButtonTranslucent());
                    } else {
                        classLabel.setBackgroundColor(theme.getTextColorForStandardScreen());
                    }
                }
            }
        }

        if (fromString != null && fromLabel != null) {
            fromLabel.setText(fromString);
            if (theme != null) {
                if (brand == 20) {
                    fromLabel.setTextColor(theme.getTextColorForStandardScreen());
                } else {
                    fromLabel.setTextColor(theme.getTableCellLabel1Color());
                }
            }
        } else {
            if (fromLabel != null) {
                fromLabel.setText("");
            }
        }

        if (toString != null && toLabel != null) {
            toLabel.setText(toString);
            if (theme != null) {
                if (brand == 20) {
                    toLabel.setTextColor(theme.getTextColorForStandardScreen());
                } else {
                    toLabel.setTextColor(theme.getTableCellLabel1Color());
                }
            }
        } else {
            if (toLabel != null) {
                toLabel.setText("");
            }
        }

        if (refString != null && refLabel != null) {
            refLabel.setText(refString);
            if (theme != null) {
                refLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        } else {
            if (refLabel != null) {
                refLabel.setText("");
            }
        }

        if (depTimeLabel != null && depTimeString != null) {
            depTimeLabel.setText(depTimeString);
            if (theme != null) {
                if (brand == 20) {
                    depTimeLabel.setTextColor(theme.getTextColorForStandardScreen());
                } else {
                    depTimeLabel.setTextColor(theme.getTableCellLabel2Color());
                }
            }
        } else {
            if (depTimeLabel != null) {
                depTimeLabel.setText("");
            }
        }

        if (arrTimeLabel != null && arrTimeString != null) {
            arrTimeLabel.setText(arrTimeString);
            if (theme != null) {
                if (brand == 20) {
                    arrTimeLabel.setTextColor(theme.getTextColorForStandardScreen());
                } else {
                    arrTimeLabel.setTextColor(theme.getTableCellLabel2Color());
                }
            }
        } else {
            if (arrTimeLabel != null) {
                arrTimeLabel.setText("");
            }
        }

        if (depPlatformLabel != null && depPlatformString != null) {
            depPlatformLabel.setText(depPlatformString);
            if (theme != null) {
                depPlatformLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        } else {
            if (depPlatformLabel != null) {
                depPlatformLabel.setText("");
            }
        }

        if (arrPlatformLabel != null && arrPlatformString != null) {
            arrPlatformLabel.setText(arrPlatformString);
            if (theme != null) {
                arrPlatformLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        } else {
            if (arrPlatformLabel != null) {
                arrPlatformLabel.setText("");
            }
        }

        // An empty seat string counts as missing. The title is then made INVISIBLE rather than
        // GONE, so the row keeps its height.
        if (seatLabel != null && seatString != null && seatString.length() > 0) {
            seatLabel.setText(this.seatString);
            if (seatTitleString.equals("seat")) {
                seatTitleLabel.setText(getString(R.string.subtitle_Seat));
            } else {
                seatTitleLabel.setText(getString(R.string.label_roomSummary_Duration));
            }
            seatTitleLabel.setVisibility(View.VISIBLE);
            if (theme != null) {
                if (brand == 20) {
                    seatLabel.setTextColor(theme.getTextColorForStandardScreen());
                    seatTitleLabel.setTextColor(theme.getTextColorForStandardScreen());
                } else {
                    seatLabel.setTextColor(theme.getTableCellLabel1Color());
                    seatTitleLabel.setTextColor(theme.getTableCellLabel2Color());
                }
            }
        } else {
            if (seatTitleLabel != null) {
                seatTitleLabel.setVisibility(View.INVISIBLE);
            }
            if (seatLabel != null) {
                seatLabel.setText("");
            }
        }

        // The layout is made clickable even when no listener was supplied. The JSON from the base
        // segment is passed to it as well.
        if (wholeClick != null) {
            wholeClick.setClickable(true);
            if (wholeListener != null) {
                wholeClick.setOnClickListener(wholeListener);
            }
            if (getJson() != null) {
                wholeClick.setJson(getJson());
            }
        }

        if (warningXButton != null) {
            // Closing the banner only hides it for this view instance; warningText is kept, so a
            // rebuilt view shows the warning again.
            warningXButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    warningView.setVisibility(View.GONE);
                }
            });
        }

        // With no warning text the whole banner is hidden; otherwise only the label text is set,
        // and the banner keeps its layout visibility.
        if (warningText == null || warningLabel == null) {
            warningView.setVisibility(View.GONE);
        } else {
            warningLabel.setText(warningText);
        }

    }

    /**
     * Stored only; it takes effect when setUp attaches it, so it must be called before the view is
     * created.
     */
    public void setActionForWholeClick(View.OnClickListener actionListener) {
        wholeListener = actionListener;
    }


    @Override
    protected void findElements(View rootView) {
        serviceNoLabel = (TextView) rootView.findViewById(R.id.serviceNoLabel);
        dateLabel = (TextView) rootView.findViewById(R.id.dateLabel);
        carrierImageView = (ImageView) rootView.findViewById(R.id.carrierImage);
        iconView = (ImageView) rootView.findViewById(R.id.iconView);
        fromLabel = (TextView) rootView.findViewById(R.id.fromLabel);
        toLabel = (TextView) rootView.findViewById(R.id.toLabel);
        refLabel = (TextView) rootView.findViewById(R.id.refLabel);
        depTimeLabel = (TextView) rootView.findViewById(R.id.depTimeLabel);
        arrTimeLabel = (TextView) rootView.findViewById(R.id.arrTimeLabel);
        depPlatformLabel = (TextView) rootView.findViewById(R.id.depPlatformLabel);
        arrPlatformLabel = (TextView) rootView.findViewById(R.id.arrPlatformLabel);
        seatTitleLabel = (TextView) rootView.findViewById(R.id.seatTitleLabel);
        seatLabel = (TextView) rootView.findViewById(R.id.seatLabel);
        classLabel = (TextView) rootView.findViewById(R.id.classLabel);
        wholeClick = (ManticClickableLayout) rootView.findViewById(R.id.wholeClick);

        warningView = (LinearLayout) rootView.findViewById(R.id.warningView);
        warningLabel = (TextView) rootView.findViewById(R.id.warningLabel);
        warningXButton = (ImageButton) rootView.findViewById(R.id.warningXButton);
        super.findElements(rootView);
    }

    /**
     * A null argument is ignored, so an earlier drawable stays in place; passing null cannot clear
     * the icon.
     */
    public void setIconViewImage(Drawable iconViewImage) {
        if (iconViewImage != null) {
            try {
                iconViewDrawable = iconViewImage;
            } catch (Exception e) {

            }
        }
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public void setCarrierImage(Bitmap carrierImage) {
        this.carrierImage = carrierImage;
    }

    public void setClassString(String classString) {
        this.classString = classString;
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

    public void setArrTimeString(String arrTimeString) {
        this.arrTimeString = arrTimeString;
    }

    public void setDepTimeString(String depTimeString) {
        this.depTimeString = depTimeString;
    }

    public void setArrPlatformString(String arrPlatformString) {
        this.arrPlatformString = arrPlatformString;
    }

    public void setDepPlatformString(String depPlatformString) {
        this.depPlatformString = depPlatformString;
    }

    public void setSeatString(String seatString) {
        this.seatString = seatString;
    }

    /**
     * Pass "seat" for the seat subtitle; any other non-null value switches the title to the
     * duration label.
     */
    public void setSeatTitleString(String seatTitleString) {
        this.seatTitleString = seatTitleString;
    }

    /**
     * The check-in URL and info are held for callers only; nothing in setUp displays them.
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

    /**
     * A null value leaves the warning banner hidden when the view is created.
     */
    public void setWarning(String warningText) {
        this.warningText = warningText;
    }

}
