/*
 * Feeds a grid with one tile per place-type key in possibleTypes, labelled from the same index of
 * possibleTypesValues and iconed by a drawable derived from the key. On every bind it reads the
 * current selection from its ActivityTravelGuideChoice3 and shows a selected or unselected look.
 * It then stores the key in the tile's hidden text and calls back into the activity's sortGrid.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageAdapter2 extends BaseAdapter {

    private Context context;
    /**
     * Read in step with possibleTypesValues, so the label array needs at least as many entries as
     * this one.
     */
    String[] possibleTypes;
    String[] possibleTypesValues;
    ActivityTravelGuideChoice3 caller;

    public ImageAdapter2(Context c, String[] possibleTypes, String[] possibleTypesValues, ActivityTravelGuideChoice3 caller) {
        context = c;
        this.possibleTypes = possibleTypes;
        this.possibleTypesValues = possibleTypesValues;
        this.caller = caller;    // so we can call back to know whether or not to highlight each one
    }

    @Override
    public int getCount() {
        return possibleTypes.length;
    }

    @Override
    public Object getItem(int i) {
        // Both the item and its id are simply the position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ArrayList<String> selectedTypes = caller.getSelectedTypesList();

        View view = null;
        // Tiles are reused when the grid offers one, so every visual property below is set again
        // for the new position. Otherwise the previous tile's colours or icon would remain.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.choice_tile, null);
        } else {
            view = convertView;
        }

        final ImageView imageView = (ImageView)view.findViewById(R.id.pin_icon);

        Drawable imageDrawable = null;
        try {
            // For example, the key "park" looks up "park_pin". An unknown name gives identifier 0,
            // so getDrawable throws and the icon is cleared.
            imageDrawable = context.getResources().getDrawable(context.getResources().getIdentifier(possibleTypes[i] + "_pin", "drawable", context.getPackageName()));
        } catch (Exception e) {
            // in case there is no image for a category we are asking for
        }

        String thisDrawableName = possibleTypes[i];

        imageView.setImageDrawable(imageDrawable);

        final TextView pinText = (TextView)view.findViewById(R.id.pin_text);
        pinText.setText(possibleTypesValues[i]);

        if (!selectedTypes.contains(possibleTypes[i])) {
            imageView.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
            pinText.setTextColor(Color.parseColor("#777777"));
            view.setBackgroundResource(R.drawable.choice_off);
        } else {
            imageView.setColorFilter(null);
            pinText.setTextColor(caller.getTextColor());
            view.setBackgroundResource(R.drawable.choice_on);
        }

        // Lets the type key of a tile be read back from the view itself.
        TextView hiddenText = (TextView)view.findViewById(R.id.hidden_text);
        hiddenText.setText(thisDrawableName);

        caller.sortGrid();

        return view;
    }

}
