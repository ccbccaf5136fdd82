/*
 * A one-unit tile that inflates the mantic_tile layout into itself. It then calls onFinishInflate
 * so the base class binds the child views. Every constructor goes through that path, so the tile
 * is ready for the base class setters and applyValues right after construction.
 */
package com.valnozo.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class ManticTile1x extends ManticTile {
    protected static final String TAG = "ManticTile";

    /**
     * These fields are separate from the ManticTile fields of the same names, which setImage,
     * setActivity and applyValues use.
     */
    protected ImageView icon;
    protected Drawable image;
    protected Activity activity;

    public ManticTile1x(Context context) {
        super(context);
        initializeViews(context);
    }

    public ManticTile1x(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ManticTile1x(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mantic_tile,this);
        // Inflating into this does not trigger this view's own onFinishInflate, so it is called
        // here to bind the child views.
        onFinishInflate();
    }

    @Override
    public int getSize() {
        return 1;
    }
}
