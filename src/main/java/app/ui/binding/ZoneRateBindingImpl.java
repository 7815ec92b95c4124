/*
 * Concrete binding extending ButtonTableBinding for a layout with a LinearLayout root and eight
 * id-tagged children: a TextView, four Buttons, a ToggleButton and two TableRows. It maps nine
 * slots, gives slots 1 to 8 to the superclass, and keeps the root from slot 0 privately. No
 * variables are bound, so afterwards only a dirty flag changes: invalidateAll sets it and
 * executeBindings clears it. setVariable and onFieldChange return false.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class ZoneRateBindingImpl extends ButtonTableBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes;

  @Nullable
  private static final SparseIntArray viewsWithIds;

  // views
  @NonNull
  private final LinearLayout rootLayout;

  private long dirtyFlags = -1L;
  public ZoneRateBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, includes, viewsWithIds));
  }

  /**
   * This constructor directly calls the superclass constructor with the values
   * provided.
   */
  private ZoneRateBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
    // The arguments are in alphabetical order of their ids, so the slots arrive as 3, 6, 5, 4, 7,
    // 8, 2, 1. adjustedRateButton comes first, zoneTextView comes last, and the data row (6)
    // precedes the title row (5).
    super(bindingComponent, root, 0, (Button)bindings[3], (TableRow)bindings[6], (TableRow)bindings[5], (ToggleButton)bindings[4], (Button)bindings[7], (Button)bindings[8], (Button)bindings[2], (TextView)bindings[1]);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  static {
    includes = null;
    viewsWithIds = new SparseIntArray();
    viewsWithIds.put(R.id.zoneTextView, 1);
    viewsWithIds.put(R.id.programmedRateButton, 2);
    viewsWithIds.put(R.id.adjustedRateButton, 3);
    viewsWithIds.put(R.id.cycleToggle, 4);
    viewsWithIds.put(R.id.cycleSoakTitleRow, 5);
    viewsWithIds.put(R.id.cycleSoakDataRow, 6);
    viewsWithIds.put(R.id.maxCycleButton, 7);
    viewsWithIds.put(R.id.minSoakButton, 8);
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      dirtyFlags = 0;
    }
    // batch finished
  }
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        dirtyFlags = 1L;
    }
    requestRebind();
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
