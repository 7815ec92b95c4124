/*
 * Typed view holder for the fragment_schedule_template layout, with inflate overloads that go
 * through the data-binding library. Unlike the activity bindings, inflate takes a parent and an
 * attach flag, so the view can be inflated into a container and take its layout params.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zaltatro.R;

@SuppressWarnings("unchecked")
public abstract class ScheduleTemplateBinding extends ViewDataBinding {
  @NonNull
  public final MaterialCardView cardView2;

  /**
   * Public handle to the layout's root ConstraintLayout; ScheduleTemplateNameBinding sets it from
   * slot 0 and keeps no root of its own.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final ImageView programButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextInputEditText templateName;

  @NonNull
  public final TextInputLayout templateNameLayout;

  protected ScheduleTemplateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView cardView2, ConstraintLayout root, ImageView programButton,
      RecyclerView recyclerView, TextInputEditText templateName, TextInputLayout templateNameLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardView2 = cardView2;
    this.root = root;
    this.programButton = programButton;
    this.recyclerView = recyclerView;
    this.templateName = templateName;
    this.templateNameLayout = templateNameLayout;
  }

  @NonNull
  public static ScheduleTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component, which may be null; the four-argument overload accepts that.
    return inflate( inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ScheduleTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is true the inflated tree is added to root; with a null root, attach has
    // no effect and no layout params are generated.
    return (ScheduleTemplateBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, R.layout.fragment_schedule_template, root, attachToRoot, bindingComponent );
  }
}
