/*
 * Base text view for the debug overlay, applying one fixed style: a translucent black background,
 * light text and a 10 dip size.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class StyledTextView extends TextView {

    public StyledTextView(Context context, AttributeSet set) {
        this(context, null, 0);
    }

    public StyledTextView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        // The style is applied after the super constructor, so it overrides any style the parent
        // set.
        applyStyle();
    }

    public final void applyStyle() {
        setBackgroundColor(Color.parseColor("#3f000000"));
        setTextColor(Color.parseColor("#f1f1f1"));
        // The size is in dip, so it scales with screen density but not with the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    }

}
