/*
 * An AppCompatButton that holds a LatLng so a handler can read the location later through
 * getLatLng. The value starts null, the button never reads it itself, and it is set only through
 * setLatLng.
 */
package com.valnozo.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.maps.model.LatLng;

public class ManticDirectionsButton extends AppCompatButton {

	private LatLng latLng;

	public ManticDirectionsButton(Context context) {
		super(context);
	}

    public ManticDirectionsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManticDirectionsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
