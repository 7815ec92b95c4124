package com.zaltatro.ui.uiHelpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.zaltatro.R;

/**
 * A custom view similar to {@link android.widget.RadioGroup}. SegmentedGroup extends
 * RadioGroup and changes the appearance of the child RadioButtons to look like an
 * iPhone's segmented control. The children are Radio buttons.
 */
public class SegmentedGroup extends RadioGroup
{
    /**
     * Text colour for the checked state; unchecked buttons use the tint colour as their text
     * colour.
     */
    private int checkedTextColor;
    private final int strokeWidth;
    private int tintColor;
    private final Resources resources = getResources();

    public SegmentedGroup(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        checkedTextColor = Color.WHITE;
        // One density-independent pixel converted to physical pixels, for example 3 px at density
        // 3.0. It is used both as the border width and as the overlap between neighbouring
        // buttons.
        strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, resources.getDisplayMetrics());
    }

    /**
     * Applies the default style to a particular button.
     * The background drawable resources are provided so that the button will
     * change its background image between the checked and unchecked states.
     * @param button the button to style
     * @param selectedResource  drawable for pressed and/or checked
     * @param unselectedResource    drawable for unpressed and/or unchecked
     */
    private void styleButton(final View button, final int selectedResource,
                             final int unselectedResource)
    {
        // Pressed takes precedence because the first matching state set wins, so a pressed button
        // is gray whether or not it is checked.
        ColorStateList csl = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked },
                        new int[] { -android.R.attr.state_pressed,  android.R.attr.state_checked },
                },
                new int[] {
                        Color.GRAY,
                        tintColor,
                        checkedTextColor
                }
        );

        ((Button)button).setTextColor(csl);

        // mutate() keeps the colour changes below from leaking into other users of the same
        // drawable resource. The casts require these resources to be shape drawables.
        Drawable selector = resources.getDrawable(selectedResource).mutate();
        Drawable unselector = resources.getDrawable(unselectedResource).mutate();
        ((GradientDrawable)selector).setColor(tintColor);
        ((GradientDrawable)unselector).setStroke(strokeWidth, tintColor);

        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[] {-android.R.attr.state_checked},unselector);
        stateListDrawable.addState(new int[] {android.R.attr.state_checked},selector);

        button.setBackground(stateListDrawable);
    }

    /**
     * Checks the RadioGroup to determine how many children it has, then calls
     * styleButton for each one. The appropriate drawable resources are
     * automatically passed in depending on whether the child is the leftmost,
     * rightmost, or inbetween.
     * If there's only one child, it gets
     * the default drawables.
     */
    public void styleChildren()
    {
        // Every child is cast to Button and to RadioGroup.LayoutParams, so every child must be a
        // radio button laid out by this group.
        int childCount = super.getChildCount();
        if(childCount > 1) {
            // Style the leftmost button
            View v = getChildAt(0);
            RadioGroup.LayoutParams params =
                    (RadioGroup.LayoutParams)v.getLayoutParams();
            RadioGroup.LayoutParams newParams =
                    new RadioGroup.LayoutParams(params.width, params.height,
                            params.weight);
            // The negative right margin makes each button overlap the next by one stroke width, so
            // shared borders are drawn once instead of doubled. The rightmost button keeps its
            // margin.
            newParams.setMargins(0, 0, -strokeWidth, 0);
            v.setLayoutParams(newParams);
            styleButton(getChildAt(0), R.drawable.radio_checked_left,
                    R.drawable.radio_unchecked_left);

            // Style the middle buttons
            for (int i = 1; i < childCount - 1; ++i) {
                styleButton(getChildAt(i),
                        R.drawable.radio_checked_middle,
                        R.drawable.radio_unchecked_middle);
                v = getChildAt(i);
                params = (RadioGroup.LayoutParams)v.getLayoutParams();
                newParams =
                        new RadioGroup.LayoutParams(params.width, params.height,
                                params.weight);
                newParams.setMargins(0, 0, -strokeWidth, 0);
                v.setLayoutParams(newParams);
            }

            // Style the rightmost button
            styleButton(getChildAt(childCount - 1),
                    R.drawable.radio_checked_right,
                    R.drawable.radio_unchecked_right);
        }
        else if (childCount == 1){
            // Style the only button
            styleButton(getChildAt(0),
                    R.drawable.radio_checked_default,
                    R.drawable.radio_unchecked_default);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        styleChildren();
    }

    public void setTintColor(int color){
        tintColor = color;
        // Restyles right away because the tint is applied when each button's drawables are built.
        styleChildren();
    }
}
