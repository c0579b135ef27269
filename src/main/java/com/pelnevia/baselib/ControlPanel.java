package com.pelnevia.baselib;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Panel placed into a LinearLayout; bind passes it a ViewState to show.
 */
public interface ControlPanel {
    void attach(Context ctx, LinearLayout parent);
    void bind(ViewState state);
    void setEnabled(boolean enabled);
    boolean isActive();
    void release();
}
