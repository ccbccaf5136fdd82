/*
 * Shows a row of round dot characters, one per page, that can be tapped and recolored to mark the
 * current page. The layout centers a single-row GridLayout horizontally. setColumnCount rebuilds
 * the dots and gives all of them the same click listener. highlightPage then recolors them. Colors
 * passed to the two setters only reach dots when a later setColumnCount or highlightPage call
 * applies them.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ManticPageIndicator extends LinearLayout {

    private ArrayList<TextView> textViews = new ArrayList<>();

    private GridLayout grid;
    private int circleColor = Color.LTGRAY;
    private int highlightedCircleColor = Color.WHITE;

    /**
     * Dots already on screen keep their old color until highlightPage runs again.
     */
    public void setHighlightedCircleColor(int highlightedCircleColor) {
        this.highlightedCircleColor = highlightedCircleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public ManticPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        setUpGrid(context);
    }

    public ManticPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        setUpGrid(context);
    }

    public ManticPageIndicator(Context context) {
        super(context);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        setUpGrid(context);
    }

    private void setUpGrid(Context context)
    {
        grid = new GridLayout(context);
        grid.setRowCount(1);
        addView(grid);
    }

    public void setColumnCount(int n, View.OnClickListener listener)
    {
        // Drops the previous dots so that repeated calls never stack rows of dots.
        grid.removeAllViewsInLayout();
        grid.setColumnCount(n);
        // A fresh list keeps highlightPage indexes aligned with the dots just built, not with
        // stale ones.
        textViews = new ArrayList<>();

        if (VersionConstants.sharedinstance().brand() == 11) {
            VersionConstants.sharedinstance().subBrand();
        }

        // shrink the dots when there are more than 8 pages
        float scale = 1.0F;
        // Example: 16 pages gives scale 0.5, so hPad becomes 10 and the text size 6sp, and the row
        // keeps about the width of 8 full-size dots.
        if(n > 8) scale = 8.0F / n;

        // The cast truncates, so the padding can drop to 0 for a very large n.
        int hPad = (int)(20 * scale);
        float textSize = 12.0F * scale;

        for(int i = 0; i<n; i++)
        {
            TextView textView = new TextView(getContext());
            textView.setPadding(hPad, 10, hPad, 0);
            // The Integer tag holds the dot's position, so the shared listener can tell which page
            // was tapped from the clicked view's tag.
            textView.setTag(new Integer(i));
            textView.setClickable(true);
            textView.setOnClickListener(listener);
            textView.setText(" \u25CF ");
            textView.setTextColor(circleColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            grid.addView(textView);
            textViews.add(i, textView);
        }
    }

    public void highlightPage(int i)
    {
        // An index that is negative or past the last dot is ignored and leaves every color
        // unchanged.
        if(textViews.size() > i && i >= 0) {
            int n = 0;
            for(TextView textView : textViews)
            {
                // Post-increment compares n with i before counting up, so the first dot matches i
                // == 0.
                if(n++ == i)
                {
                    textView.setTextColor(highlightedCircleColor);
                } else {
                    textView.setTextColor(circleColor);
                }
            }
        }
    }
}
