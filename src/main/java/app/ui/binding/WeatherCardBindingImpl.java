/*
 * Binds a five-day weather layout with a LinearLayout root, under the ProgramDetailBinding type.
 * The constructor maps a location label and, for each day, a short text, an image and a
 * temperature text, then passes them to the parent. A single dirty flag is the only state, since
 * no variables or observable fields are bound.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class WeatherCardBindingImpl extends ProgramDetailBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The location takes slot 1. Day d takes slot 3d-1 for its short text, 3d for its image
        // and 3d+1 for its temperature. For example, day 2 uses slots 5, 6 and 7, and day 5 ends
        // at 16, which is why mapBindings is asked for 17 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.currentLocation, 1);
        sViewsWithIds.put(R.id.weatherDay1Short, 2);
        sViewsWithIds.put(R.id.weatherDay1, 3);
        sViewsWithIds.put(R.id.weatherDay1Temp, 4);
        sViewsWithIds.put(R.id.weatherDay2Short, 5);
        sViewsWithIds.put(R.id.weatherDay2, 6);
        sViewsWithIds.put(R.id.weatherDay2Temp, 7);
        sViewsWithIds.put(R.id.weatherDay3Short, 8);
        sViewsWithIds.put(R.id.weatherDay3, 9);
        sViewsWithIds.put(R.id.weatherDay3Temp, 10);
        sViewsWithIds.put(R.id.weatherDay4Short, 11);
        sViewsWithIds.put(R.id.weatherDay4, 12);
        sViewsWithIds.put(R.id.weatherDay4Temp, 13);
        sViewsWithIds.put(R.id.weatherDay5Short, 14);
        sViewsWithIds.put(R.id.weatherDay5, 15);
        sViewsWithIds.put(R.id.weatherDay5Temp, 16);
    }
    // views
    @NonNull
    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public WeatherCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private WeatherCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // After the location, each day passes image, short text, then temperature. Day 1 passes
        // bindings[3], [2] and [4], and day 3 passes [9], [8] and [10]. This order must match the
        // parent constructor, or images and texts get swapped.
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            , (ImageView) bindings[3]
            , (TextView) bindings[2]
            , (TextView) bindings[4]
            , (ImageView) bindings[6]
            , (TextView) bindings[5]
            , (TextView) bindings[7]
            , (ImageView) bindings[9]
            , (TextView) bindings[8]
            , (TextView) bindings[10]
            , (ImageView) bindings[12]
            , (TextView) bindings[11]
            , (TextView) bindings[13]
            , (ImageView) bindings[15]
            , (TextView) bindings[14]
            , (TextView) bindings[16]
            );
        // The root is kept privately. Its plain tag is cleared, and setRootTag stores this binding
        // on it.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag. requestRebind schedules the pass that clears it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so any id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change triggers a rebind.
        return false;
    }
}
