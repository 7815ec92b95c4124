/*
 * Concrete EulaBinding with no bound variables. It maps the inflated tree into five slots, gives
 * them to the EulaBinding constructor, and afterwards tracks only a dirty flag. Slot 0 is the root
 * RelativeLayout used as eulaContainer, and viewsWithIds places eulaWebView, buttonLayout,
 * acceptButton and declineButton at slots 1 to 4. executeBindings only clears the flag, and
 * setVariable and onFieldChange return false for every input.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class EulaBindingImpl extends EulaBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes;

  @Nullable
  private static final SparseIntArray viewsWithIds;

  /**
   * Starts at -1, with all bits set, so hasPendingBindings reports true from construction until
   * the first executeBindings. invalidateAll sets it to 1, which is also non-zero.
   */
  private long dirtyFlags = -1L;
  public EulaBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
  }

  /**
   * This constructor directly calls the superclass constructor with the values
   * provided.
   */
  private EulaBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // The parameter order is accept, row, decline, container, web view, so the slots are read as
    // 3, 2, 4, 0, 1.
    super(bindingComponent, root, 0, (Button)bindings[3], (LinearLayout)bindings[2], (Button)bindings[4], (RelativeLayout)bindings[0], (WebView)bindings[1]);
    this.eulaContainer.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  static {
    includes = null;
    viewsWithIds = new SparseIntArray();
    viewsWithIds.put(R.id.eulaWebView, 1);
    viewsWithIds.put(R.id.buttonLayout, 2);
    viewsWithIds.put(R.id.acceptButton, 3);
    viewsWithIds.put(R.id.declineButton, 4);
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
