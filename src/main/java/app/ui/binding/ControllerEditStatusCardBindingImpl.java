/*
 * Builds the status-card binding. mapBindings fills a ten-slot array from the card's view tree,
 * the views are cast and handed to the base constructor, and the included forecast binding is
 * registered as a child. There are no variables or observed fields, so binding work is only a
 * dirty-flag word, read and written under the instance lock, plus forwarding invalidation and
 * execution to that nested binding.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

/**
 * Implementation of irrigation card binding
 */
public class ControllerEditStatusCardBindingImpl extends ControllerEditStatusCardBinding {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new IncludedLayouts(10);
        // The view in slot 1, cast below to RelativeLayout, holds the forecast_layout include,
        // whose binding goes to slot 2; slot 0 is the root card.
        sIncludes.setIncludes(1, new String[]{"forecast_layout"}, new int[]{2}, new int[]{R.layout.forecast_layout});
        // Ids fill slots 3 to 9 of the ten-slot array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.homeLayout, 3);
        sViewsWithIds.put(R.id.nextIrrigationAnnotate, 4);
        sViewsWithIds.put(R.id.nextIrrigationText, 5);
        sViewsWithIds.put(R.id.flowRateButton, 6);
        sViewsWithIds.put(R.id.homeForecastImage, 7);
        sViewsWithIds.put(R.id.homeForecastText, 8);
        sViewsWithIds.put(R.id.fiveDayButton, 9);
    }

    /**
     * -1 marks everything pending until the first executeBindings; 0 means clean.
     */
    private long mDirtyFlags = -1L;

    /**
     * Constructor
     *
     * @param bindingComponent component for data binding
     * @param view             view used in binding
     */
    public ControllerEditStatusCardBindingImpl(DataBindingComponent bindingComponent, View view) {
        // The private constructor only casts what mapBindings returns, so all tree walking happens
        // in this call.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 10, sIncludes, sViewsWithIds));

    }

    private ControllerEditStatusCardBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 1
                , (CardView) bindings[0]
                , (Button) bindings[9]
                , (Button) bindings[6]
                , (ProgramDetailBinding) bindings[2]
                , (ImageView) bindings[7]
                , (TextView) bindings[8]
                , (LinearLayout) bindings[3]
                , (TextView) bindings[4]
                , (TextView) bindings[5]
                , (RelativeLayout) bindings[1]
        );
        // Clears the tags mapBindings read to place the card and rootLayout.
        this.statusCard.setTag(null);
        // Registers the forecast binding as a child before invalidateAll calls into it.
        this.setContainedBinding(this.forecastLayout);

        this.rootLayout.setTag(null);

        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the forecast binding counts as pending here.
        if (this.forecastLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2L;
        }
        this.forecastLayout.invalidateAll();
        this.requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }

        // Runs the forecast binding's pending bindings in the same pass.
        ViewDataBinding.executeBindingsOn(this.forecastLayout);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
