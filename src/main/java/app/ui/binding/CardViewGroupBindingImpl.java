/*
 * Concrete card binding with no bound variables. It locates the root card and four id-tagged
 * children, passes them to the CardViewGroupBinding constructor, and afterwards keeps only a dirty
 * flag. Construction maps the views, clears the root's tag, registers this binding on the root and
 * marks everything dirty. executeBindings then only clears the flag, since no expression writes to
 * any view. setVariable and onFieldChange both return false.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class CardViewGroupBindingImpl extends CardViewGroupBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes;

  @Nullable
  private static final SparseIntArray viewsWithIds;

  private long dirtyFlags = -1L;
  public CardViewGroupBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Asks mapBindings for five slots: index 0 for the root card, and indices 1 to 4 as listed in
    // viewsWithIds, so group_name arrives at 1 and deleteButton at 4.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
  }

  /**
   * This constructor directly calls the superclass constructor with the values
   * provided.
   */
  private CardViewGroupBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
    // The arguments follow the superclass's parameter order, not index order: after the root,
    // slots 4, 3, 2 and 1 supply deleteButton, editButton, group_member_count and group_name.
    super(bindingComponent, root, 0, (CardView)bindings[0], (ImageView)bindings[4], (ImageView)bindings[3], (TextView)bindings[2], (TextView)bindings[1]);
    this.cardView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  static {
    includes = null;
    viewsWithIds = new SparseIntArray();
    viewsWithIds.put(R.id.group_name, 1);
    viewsWithIds.put(R.id.group_member_count, 2);
    viewsWithIds.put(R.id.editButton, 3);
    viewsWithIds.put(R.id.deleteButton, 4);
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
