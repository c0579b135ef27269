/*
 * Declares a panel that attaches into a LinearLayout, binds a ViewState, toggles input, reports
 * whether it is active and is released; GLOBAL_ENABLED is one AtomicBoolean visible to every
 * thread.
 */
package com.pelnevia.baselib;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public interface ControlPanel {
    /** Input switch shared by every panel, set through setGlobalEnabled. */
    AtomicBoolean GLOBAL_ENABLED = new AtomicBoolean(true);

    static void setGlobalEnabled(boolean enabled) {
        GLOBAL_ENABLED.set(enabled);
    }

    void attach(Context ctx, LinearLayout parent);
    void bind(ViewState state);
    void setEnabled(boolean enabled);
    boolean isActive();
    void release();
}
