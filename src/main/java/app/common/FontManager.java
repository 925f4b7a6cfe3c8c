/*
 * Walks a view tree depth-first and gives every TextView in it the platform's default bold
 * typeface, using one shared, stateless instance.
 */
package app.common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets a bold face on every text view under a view.
 */
public class FontManager {
    private static final FontManager INSTANCE = new FontManager();

    public static FontManager getInstance() {
        return INSTANCE;
    }

    public void applyBoldFont(Context context, View view) {
        // A TextView is styled and not searched further. Views that are neither a TextView nor a
        // ViewGroup are left as they are.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyBoldFont(context, group.getChildAt(i));
            }
        }
    }
}
