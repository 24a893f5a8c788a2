package com.galnevik.securevpn.gui;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * For screens laid over another one in the same container.
 */
public final class GuiUtils {

    private GuiUtils() {
    }

    /** Gives the view the theme's window background (or white) and takes its clicks. */
    public static void makeOpaque(View view) {
        if (view == null) {
            return;
        }
        final TypedArray attrs = view.getContext().obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground});
        Drawable background = attrs.getDrawable(0);
        attrs.recycle();
        view.setBackground(background != null ? background : new ColorDrawable(Color.WHITE));
        view.setClickable(true);
    }

    /** Undoes makeOpaque. */
    public static void makeTranslucent(View view) {
        if (view == null) {
            return;
        }
        view.setBackground(null);
        view.setClickable(false);
    }
}
