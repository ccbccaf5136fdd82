/*
 * A button that carries a reference to a ManticFragmentSegment and a segment type from Enums. It
 * adds no drawing or click behavior of its own. The type starts as BLANK until setType replaces
 * it, and the segment stays null until setSegment is called.
 */
package com.valnozo.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.valnozo.shared2.Enums;

public class ManticSegmentButton extends AppCompatButton {
    ManticFragmentSegment segment;
    Enums.SegmentButtonType type = Enums.SegmentButtonType.BLANK;

    public ManticSegmentButton(Context context) {
        super(context);
    }

    public ManticSegmentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManticSegmentButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Enums.SegmentButtonType getType() {
        return type;
    }

    public void setType(Enums.SegmentButtonType type) {
        this.type = type;
    }

    public ManticFragmentSegment getSegment() {
        return segment;
    }

    public void setSegment(ManticFragmentSegment segment) {
        this.segment = segment;
    }
}
