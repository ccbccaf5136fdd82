/*
 * Shows the gap between trip segments as a background image with a large action button and a close
 * button. Callers set the image, button text and listeners before the view exists. onCreateView
 * inflates the layout, findElements binds both buttons and points their segment field back at this
 * fragment, and setUp applies the image, the button text colour and the listeners. A bitmap takes
 * precedence over a drawable.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnozo.shared2.ManticActivity;

public class ManticFragmentSegmentTripGap extends ManticFragmentSegment {


    public Button actionButton;
    public TextView areYouReadylabel;
    public ManticSegmentButton bigButton;
    public ManticSegmentButton closeButton;
    public ImageView tgImageView;

    private Bitmap tgImage;
    private Drawable tgDrawable;

    private String buttonText;
    private View.OnClickListener buttonListener;
    private View.OnClickListener closeListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(R.layout.fragment_segment_trip_gap, container, false);
        findElements(returnView);
        setUp();
        return returnView;
    }

    private void setUp() {
        //Determine theme for this activity
        VersionTheme theme = null;
        try {
            ManticActivity activity = (ManticActivity) this.getActivity();
            if (activity != null) {
                theme = activity.getVersionTheme();
            }
        } catch (Exception e) {
            Utils.error("ManticFragmentSegment", "", e);
        }

        // The bitmap wins when both are set; the drawable is used only when no bitmap was given.
        if (tgImage != null && tgImageView != null) {
            tgImageView.setImageBitmap(tgImage);
        } else {
            if (tgDrawable != null && tgImageView != null) {
                tgImageView.setImageDrawable(tgDrawable);
            }
        }

        if (buttonText != null) {
            bigButton.setText(buttonText);

            if (theme != null) {
                // Brand comes from an integer resource here and subBrand from VersionConstants.
                // Mapping: brand 24 uses table label 1, brand 3 with subBrand 0 uses the app tint,
                // and brand 6 with subBrand 0 or 2 uses the nav bar title colour. Any other pair
                // uses table label 3, so brand 6 with subBrand 1 falls through to table label 3.
                int brand = getResources().getInteger(R.integer.version_brand);
                int subBrand = VersionConstants.sharedinstance().subBrand();
                if (brand == 24) {
                    bigButton.setTextColor(theme.getTableCellLabel1Color());
                } else {
                    if (brand == 3 && subBrand == 0) {
                        bigButton.setTextColor(theme.getAppTintColor());
                    } else {
                        if (brand == 6 && subBrand == 0) {
                            bigButton.setTextColor(theme.getNavBarTitleColor());
                        } else {
                            if (brand == 6 && subBrand == 2) {
                                bigButton.setTextColor(theme.getNavBarTitleColor());
                            } else {
                                bigButton.setTextColor(theme.getTableCellLabel3Color2());
                            }
                        }
                    }
                }
            }
        }

        // Listeners are attached only when supplied; otherwise the buttons keep their layout
        // clickability.
        if (buttonListener != null) {
            bigButton.setClickable(true);
            bigButton.setOnClickListener(buttonListener);
        }

        if (closeListener != null) {
            closeButton.setClickable(true);
            closeButton.setOnClickListener(closeListener);
        }
    }

    @Override
    protected void findElements(View rootView) {
        areYouReadylabel = (TextView) rootView.findViewById(R.id.areYouReadyLabel);
        bigButton = (ManticSegmentButton) rootView.findViewById(R.id.bigButton);
        // The buttons carry a back-reference to the fragment that owns them, set right after
        // lookup.
        bigButton.segment = this;
        closeButton = (ManticSegmentButton) rootView.findViewById(R.id.closeButton);
        closeButton.segment = this;
        tgImageView = (ImageView) rootView.findViewById(R.id.mainBackgroundImage);
        super.findElements(rootView);
    }

    public void setTgImage(Bitmap tgImage) {
        this.tgImage = tgImage;
    }

    public void setTgDrawable(Drawable tgDrawable) {
        this.tgDrawable = tgDrawable;
    }

    public void setButtonText(String string) {
        buttonText = string;
    }

    public void setButtonListener(View.OnClickListener listener) {
        this.buttonListener = listener;
    }

    public void setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
    }
}
