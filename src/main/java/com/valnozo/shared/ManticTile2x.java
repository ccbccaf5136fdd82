/*
 * A two-unit tile that inflates the mantic_tile_2x layout into itself and binds its children
 * through onFinishInflate. It reports a size of 2, so layout code can give it double width.
 */
package com.valnozo.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

@SuppressWarnings("unused")
public class ManticTile2x extends ManticTile {
    public ManticTile2x(Context context) {
        super(context);
        initializeViews(context);
    }

    public ManticTile2x(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ManticTile2x(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mantic_tile_2x,this);
        // Called directly because inflating into this view does not run its onFinishInflate.
        onFinishInflate();
    }

    @Override
    public int getSize() {
        return 2;
    }
}
