/*
 * Supplies one grid tile per entry of possibleTypes, pairing each type key with the label at the
 * same index of possibleTypesValues and an icon named after the key. Each time a tile is bound, it
 * asks the owning ActivityTravelGuideChoice2 for the selected types and draws the tile highlighted
 * or dimmed. It then writes the key into a hidden field and calls the activity's sortGrid.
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

public class ImageAdapter extends BaseAdapter {

    private Context context;
    /**
     * Parallel to possibleTypesValues: index i of both arrays describes the same tile, so the
     * label array must be at least as long as this one.
     */
    String[] possibleTypes;
    String[] possibleTypesValues;
    ActivityTravelGuideChoice2 caller;

    public ImageAdapter(Context c, String[] possibleTypes, String[] possibleTypesValues, ActivityTravelGuideChoice2 caller) {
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
        // An item is just its position, and its id below is that same position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ArrayList<String> selectedTypes = caller.getSelectedTypesList();

        View view = null;
        // A recycled tile keeps whatever look it had for its previous position. For that reason
        // the icon, filter, text colour, background and hidden key are all set again below on
        // every call.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.choice_tile, null);
        } else {
            view = convertView;
        }

        final ImageView imageView = (ImageView)view.findViewById(R.id.pin_icon);

        Drawable imageDrawable = null;
        try {
            // The resource name is the key plus "_pin", so "museum" looks for "museum_pin". A name
            // with no resource gives identifier 0, getDrawable throws, and the tile is left with
            // no icon.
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

        // put the presently applicable type name in a hidden field so it can be read back later
        TextView hiddenText = (TextView) view.findViewById(R.id.hidden_text);
        hiddenText.setText(thisDrawableName);

        caller.sortGrid();

        return view;
    }

}
