/*
 * Gives direct access to two ImageViews and a title TextView of the select_template_item layout,
 * and creates that layout with its binding through static inflate methods. The shorter inflate
 * takes DataBindingUtil's default component and delegates to the longer one, which passes the
 * layout resource to ViewDataBinding.inflateInternal. The constructor stores the three views as a
 * subclass supplies them.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

// Generated from: select_template_item.xml
public abstract class SelectTemplateBinding extends ViewDataBinding {
  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final TextView titleText;

  /**
   * firstImage and secondImage share a type, so a subclass that swaps them still compiles.
   */
  protected SelectTemplateBinding(Object _bindingComponent, View root, int localFieldCount,
      ImageView firstImage, ImageView secondImage, TextView titleText) {
    super(_bindingComponent, root, localFieldCount);
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.titleText = titleText;
  }

  @NonNull
  public static SelectTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static SelectTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<SelectTemplateBinding>inflateInternal(inflater, R.layout.select_template_item, parent, attachToParent, component);
  }
}
