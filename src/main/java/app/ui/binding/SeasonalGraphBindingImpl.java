/*
 * Concrete seasonal graph binding with no bound variables. It maps the inflated tree into eleven
 * slots and passes them to SeasonalGraphBinding, including the root LinearLayout from slot 0 as
 * rootLayout. viewsWithIds assigns the ten id-tagged children to slots 1 to 10. After construction
 * only a dirty flag changes: invalidateAll sets it and schedules a rebind, executeBindings clears
 * it without updating any view, and setVariable and onFieldChange return false.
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

public class SeasonalGraphBindingImpl extends SeasonalGraphBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes;

  @Nullable
  private static final SparseIntArray viewsWithIds;

  private long dirtyFlags = -1L;
  public SeasonalGraphBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, includes, viewsWithIds));
  }

  /**
   * This constructor directly calls the superclass constructor with the values
   * provided.
   */
  private SeasonalGraphBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root, @NonNull Object[] bindings) {
    // Slots follow the superclass parameter order, not the id order. For example, adjustedAnnotate
    // takes slot 2 and programmedTotalLabel takes slot 10, and seasonalEmptyView (slot 7) is
    // passed before seasonalFillView (slot 6).
    super(bindingComponent, root, 0, (TextView)bindings[2], (TextView)bindings[3], (TextView)bindings[9], (TextView)bindings[10], (ImageView)bindings[1], (View)bindings[7], (View)bindings[6], (LinearLayout)bindings[5], (TextView)bindings[4], (LinearLayout)bindings[0], (View)bindings[8]);
    // The root's marker tag is cleared only after the superclass has stored the view. setRootTag
    // then attaches this binding to the root.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  static {
    includes = null;
    viewsWithIds = new SparseIntArray();
    viewsWithIds.put(R.id.seasonalButton, 1);
    viewsWithIds.put(R.id.adjustedAnnotate, 2);
    viewsWithIds.put(R.id.adjustedTotalLabel, 3);
    viewsWithIds.put(R.id.seasonalLabel, 4);
    viewsWithIds.put(R.id.seasonalGraph, 5);
    viewsWithIds.put(R.id.seasonalFillView, 6);
    viewsWithIds.put(R.id.seasonalEmptyView, 7);
    viewsWithIds.put(R.id.verticalCenter, 8);
    viewsWithIds.put(R.id.programmedAnnotate, 9);
    viewsWithIds.put(R.id.programmedTotalLabel, 10);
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
