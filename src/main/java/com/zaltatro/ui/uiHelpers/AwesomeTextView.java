/*
 * Text view that renders its text in the FontAwesome.ttf asset font, so icon code points written
 * in layout text appear as glyphs.
 */
package com.zaltatro.ui.uiHelpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * <p>
 * Set Font Awesome font in TextView
 * </p>
 * Use font awesome string in layout xml eg &#xf00f;
 */
public class AwesomeTextView
        extends androidx.appcompat.widget.AppCompatTextView {
    public static String fontFileName = "FontAwesome.ttf";
    /**
     * Loaded by whichever instance is constructed first and shared by all later ones; a
     * fontFileName change after that point has no effect.
     */
    public static Typeface typeface;

    public AwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(typeface==null)
            typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
        setTypeface(typeface);
    }

    public AwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(typeface==null)
            typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
        setTypeface(typeface);
    }
}
