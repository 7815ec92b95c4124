/*
 * Concrete binding for the add_program_bottom_sheet layout. It fills the nine fields of
 * AddProgramBottomSheetBinding and keeps the root LinearLayout privately. It maps ten slots: the
 * root at 0 and nine id-tagged children at 1 to 9, running from select_program_text through
 * alternating view and program entries to cancel. No variables are bound, so after construction
 * only a dirty flag changes, cleared by executeBindings and set by invalidateAll.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

// Generated from: add_program_bottom_sheet.xml
public class SelectProgramBindingImpl extends AddProgramBottomSheetBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes;

  @Nullable
  private static final SparseIntArray viewsWithIds;

  // views
  @NonNull
  private final LinearLayout rootLayout;

  private long dirtyFlags = -1L;
  public SelectProgramBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, includes, viewsWithIds));
  }

  /**
   * This constructor directly calls the superclass constructor with the values
   * provided.
   */
  private SelectProgramBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root, @NonNull Object[] bindings) {
    // Field names follow position, not id. firstText gets slot 9 (cancel) and fifthText gets slot
    // 1 (select_program_text). secondText to fourthText get program_a to program_c from slots 3, 5
    // and 7. firstView to fourthView get view_a to view_d from slots 2, 4, 6 and 8.
    super(bindingComponent, root, 0, (TextView)bindings[9], (TextView)bindings[3], (TextView)bindings[5], (TextView)bindings[7], (TextView)bindings[1], (View)bindings[2], (View)bindings[4], (View)bindings[6], (View)bindings[8]);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  static {
    includes = null;
    viewsWithIds = new SparseIntArray();
    viewsWithIds.put(R.id.select_program_text, 1);
    viewsWithIds.put(R.id.view_a, 2);
    viewsWithIds.put(R.id.program_a, 3);
    viewsWithIds.put(R.id.view_b, 4);
    viewsWithIds.put(R.id.program_b, 5);
    viewsWithIds.put(R.id.view_c, 6);
    viewsWithIds.put(R.id.program_c, 7);
    viewsWithIds.put(R.id.view_d, 8);
    viewsWithIds.put(R.id.cancel, 9);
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
