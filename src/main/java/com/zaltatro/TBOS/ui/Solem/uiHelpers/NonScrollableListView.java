/*
 * Lets a ListView grow to the height of all its rows, instead of scrolling within a bounded
 * height, by measuring with a near-unlimited AT_MOST height and copying the result into its layout
 * params.
 */
package com.zaltatro.TBOS.ui.Solem.uiHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollableListView extends ListView {
    public NonScrollableListView(Context context) {
        super(context);
    }
    public NonScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure at full content height so the list never scrolls itself
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // The shift keeps the size inside MeasureSpec's size bits, so the AT_MOST mode bits stay
        // intact and ListView sums the heights of every row up to that limit.
        super.onMeasure(widthMeasureSpec, heightSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
}
