/*
 * Concrete controller card binding with no bound variables. It maps the inflated card into a
 * twelve-slot array and hands the slots to ControllerCardBinding in that class's parameter order.
 * The root CardView comes from slot 0, and eleven children come from slots 1 to 11 as listed in
 * viewsWithIds. After construction, only a dirty flag changes: executeBindings just clears it
 * because no expression updates any view, and setVariable and onFieldChange report false for every
 * input.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

// Generated from: controller_cardview_item.xml
public class ControllerCardBindingImpl extends ControllerCardBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes;

  @Nullable
  private static final SparseIntArray viewsWithIds;

  private long dirtyFlags = -1L;
  public ControllerCardBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includes, viewsWithIds));
  }

  /**
   * This constructor directly calls the superclass constructor with the values
   * provided.
   */
  private ControllerCardBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root, @NonNull Object[] bindings) {
    // Slot to field, for example: 11 goes to accessLabel, 5 to buttonLayout, 1 to controllerPhoto,
    // 0 to the root cardView and 7 to twoWireButton. If this cast list and viewsWithIds disagree,
    // a cast can throw ClassCastException or a field can receive the wrong view.
    super(bindingComponent, root, 0, (TextView)bindings[11], (LinearLayout)bindings[5], (TextView)bindings[2], (ImageView)bindings[1], (TextView)bindings[3], (TextView)bindings[4], (CardView)bindings[0], (ImageView)bindings[10], (ImageView)bindings[6], (ImageView)bindings[9], (ImageView)bindings[8], (ImageView)bindings[7]);
    // Clears the marker tag that mapBindings used to find slot 0. setRootTag then records this
    // binding on the root view so it can be retrieved from that view later.
    this.cardView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  static {
    includes = null;
    viewsWithIds = new SparseIntArray();
    viewsWithIds.put(R.id.controller_photo, 1);
    viewsWithIds.put(R.id.controller_name, 2);
    viewsWithIds.put(R.id.controller_series, 3);
    viewsWithIds.put(R.id.controller_stations, 4);
    viewsWithIds.put(R.id.buttonLayout, 5);
    viewsWithIds.put(R.id.editButton, 6);
    viewsWithIds.put(R.id.twoWireButton, 7);
    viewsWithIds.put(R.id.remoteButton, 8);
    viewsWithIds.put(R.id.exportButton, 9);
    viewsWithIds.put(R.id.deleteButton, 10);
    viewsWithIds.put(R.id.accessLabel, 11);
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
