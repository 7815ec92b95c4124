/*
 * Static helpers that read colors, drawables, dimensions and text appearances from styled
 * attribute arrays, and classify the user's font scale. Color state lists and drawables are looked
 * up by resource id through AppCompatResources first, falling back to the array's own value.
 * Dimensions follow theme-attribute references, and text sizes are read out of a text appearance
 * style.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearance;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class ThemeAttributes {

    /**
     * A non-zero resource id is inflated through AppCompatResources first; if that yields null or
     * the index has no id, the TypedArray's own getColorStateList result is returned, which may be
     * null.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int resourceId = typedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(i);
    }

    /**
     * Same lookup order as resolveColorStateList, applied to AppCompat's TintTypedArray wrapper.
     */
    public static ColorStateList resolveColorStateListCompat(Context context, TintTypedArray tintTypedArray, int i) {
        if (tintTypedArray.hasValue(i)) {
            int resourceId = tintTypedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return tintTypedArray.getColorStateList(i);
    }

    private static int complexUnitOf(TypedValue typedValue) {
        return typedValue.getComplexUnit();
    }

    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int i, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        // A theme attribute reference is resolved against the current theme
        if (typedArray.getValue(i, typedValue) && typedValue.type == 2) {
            // For an attribute reference, typedValue.data holds the attribute id, which is looked
            // up in the current theme; the temporary array is recycled before returning, and
            // defaultValue applies if the theme lacks it.
            TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, defaultValue);
            obtainStyledAttributes.recycle();
            return dimensionPixelSize;
        }
        // Plain dimensions and resource references are read directly, with defaultValue when the
        // index has no value.
        return typedArray.getDimensionPixelSize(i, defaultValue);
    }

    /**
     * Tries AppCompatResources with a non-zero resource id first, then the array's own
     * getDrawable, which may be null.
     */
    public static Drawable resolveDrawable(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int resourceId = typedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(i);
    }

    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Lets callers prefer one attribute index and fall back to another when the array holds no
     * value there.
     */
    static int resolveIndex(TypedArray typedArray, int i, int fallbackIndex) {
        return typedArray.hasValue(i) ? i : fallbackIndex;
    }

    /**
     * Only a non-zero resource reference builds a TextAppearance; an inline value or a missing
     * attribute gives null.
     */
    public static TextAppearance resolveValueHolder(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int resourceId = typedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    /**
     * Reads android:textSize from the given text appearance style, with defaultValue for style 0
     * or a style without a size.
     */
    public static int resolveThemeDimensionPixelSize(Context context, int styleResId, int defaultValue) {
        if (styleResId == 0) {
            return defaultValue;
        }
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(styleResId, R.styleable.TextAppearance);
        TypedValue typedValue = new TypedValue();
        boolean value = obtainStyledAttributes.getValue(R.styleable.TextAppearance_android_textSize, typedValue);
        obtainStyledAttributes.recycle();
        if (!value) {
            return defaultValue;
        }
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, scaled by density alone so the font scale is left
        // out: 14sp at density 2.0 gives 28 px for any font scale. Other units go through
        // complexToDimensionPixelSize.
        if (complexUnitOf(typedValue) == 2) {
            return Math.round(TypedValue.complexToFloat(typedValue.data) * context.getResources().getDisplayMetrics().density);
        }
        return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
    }

    public static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * A font scale of 2.0 or more counts as both large and extra large.
     */
    public static boolean isExtraLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
