/*
 * Stand-in for androidx.core (ContextCompat), whose AAR is not served here: a small working
 * replacement of the member the code calls.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
