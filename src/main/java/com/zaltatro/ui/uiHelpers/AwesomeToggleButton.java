/*
 * Toggle button that draws its labels in the FontAwesome.ttf asset font, so icon code points in
 * its layout text appear as glyphs.
 */
package com.zaltatro.ui.uiHelpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * <p>
 * Set Font Awesome font in ToggleButton
 * </p>
 * Use font awesome string in layout xml eg &#xf00f;
 */
public class AwesomeToggleButton
        extends androidx.appcompat.widget.AppCompatToggleButton {
    public static String fontFileName = "FontAwesome.ttf";
    /**
     * Filled by the first constructor call and shared by every later instance; once set, changing
     * fontFileName no longer changes the font.
     */
    public static Typeface typeface;

    public AwesomeToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
        setTypeface(typeface);
    }

    public AwesomeToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
        setTypeface(typeface);
    }
}
