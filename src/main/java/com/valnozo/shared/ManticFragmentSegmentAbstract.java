/*
 * Segment card that adds a background image and a days-to-go badge to the base class's buttons and
 * whole-card click. onCreateView inflates its own layout and runs findElements, which finds the
 * two extra views and then hands over to the base class. It then loads the image if a file name
 * was set. Last, it formats or hides the counter from numDaysToGo.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

    public class ManticFragmentSegmentAbstract extends ManticFragmentSegment
{
    private String mainImageFileName; // may not exist
    protected ImageView mainBackgroundImage;
    protected TextView daysToGo;
    /**
     * 9999 is the "not set" value, so the counter is hidden. Passing 9999 on purpose also hides
     * it.
     */
    private int numDaysToGo = 9999;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_segment_abstract, container, false);
        findElements(v);
        if(mainImageFileName != null) {
            Bitmap xmlImage = Utils.getImageFromLocalOrRemote(this.getActivity(), mainImageFileName, "png", false, true, 30000);
            // The bitmap is applied only when non-null, so the layout's default image stays if
            // loading fails.
            if (xmlImage != null)
                mainBackgroundImage.setImageBitmap(xmlImage);
        }
        // days to go
        if(this.numDaysToGo != 9999) {
            // 9999 is default that means they didn't set it up
            if (this.numDaysToGo <= 0) {
                // For zero or a negative count the value shown is 1 minus the count, with the day
                // background. For example, 0 shows 1 and -3 shows 4.
                int diff = -1 * this.numDaysToGo + 1;
                String str = "" + diff;
                daysToGo.setText(str);
                daysToGo.setBackgroundResource(R.drawable.day);
            } else {
                String str = "" + this.numDaysToGo; // convert to a string
                daysToGo.setText(str);
                // Larger positive counts get smaller text so the digits fit. For example, 1500
                // uses half the size, 250 uses 70%, and 42 uses the full size.
                if (this.numDaysToGo > 999)
                    daysToGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.5f * getResources().getDimension(R.dimen.daystogo_text_size));
                else if(this.numDaysToGo > 99)
                    daysToGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.7f * getResources().getDimension(R.dimen.daystogo_text_size));
                else
                    daysToGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.daystogo_text_size));
            }
        }
        else
            daysToGo.setVisibility(View.GONE);
        return v;
    }


    /**
     * Looks up its own two views before calling the base class. Unlike the base steps, a failure
     * here is not caught.
     */
    @Override
    protected void findElements(View v){
        mainBackgroundImage = (ImageView) v.findViewById(R.id.mainBackgroundImage);
        daysToGo = (TextView) v.findViewById(R.id.daysToGo);
        super.findElements(v);
    }

    public String getMainImageFileName() {
        return mainImageFileName;
    }

    public void setMainImageFileName(String mainImageFileName) {
        this.mainImageFileName = mainImageFileName;
    }

    public void setNumDaysToGo(int numDaysToGo) {
        this.numDaysToGo = numDaysToGo;
    }
}
