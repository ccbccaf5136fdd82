/*
 * A LinearLayout that carries three extra values for the code that builds or handles it: a
 * ManticImageButton, a type string and a JSONObject. It only stores them; all three start null,
 * and the layout never reads them itself.
 */
package com.valnozo.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class ManticClickableLayout extends LinearLayout {

    /**
     * Kept as a plain reference; the layout never adds this button as a child.
     */
    protected ManticImageButton imageButton;
    protected String type;
    protected JSONObject json;

    public ManticClickableLayout(Context context) {
        super(context);
    }

    public ManticClickableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManticClickableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public ManticImageButton getImageButton() {
        return imageButton;
    }

    public void setImageButton(ManticImageButton imageButton) {
        this.imageButton = imageButton;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
