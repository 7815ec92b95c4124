/*
 * Holds final references to sixteen views, eleven TextViews and five ImageViews, and has no
 * inflate methods of its own. The constructor forwards the binding component, root and local field
 * count to ViewDataBinding, then stores each view as passed. After textView1, the numbered fields
 * repeat a pattern of one image view followed by two text views, five times, ending at textView11.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class ProgramDetailBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView1;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textView9;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView11;

  /**
   * A subclass must pass the sixteen views in exactly this alternating order. Adjacent parameters
   * such as textView2 and textView3 share a type, so swapping them still compiles and binds the
   * wrong view.
   */
  protected ProgramDetailBinding(Object _bindingComponent, View root, int localFieldCount,
      TextView textView1, ImageView imageView1, TextView textView2, TextView textView3,
      ImageView imageView2, TextView textView4, TextView textView5, ImageView imageView3,
      TextView textView6, TextView textView7, ImageView imageView4, TextView textView8,
      TextView textView9, ImageView imageView5, TextView textView10, TextView textView11) {
    super(_bindingComponent, root, localFieldCount);
    this.textView1 = textView1;
    this.imageView1 = imageView1;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.imageView2 = imageView2;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.imageView3 = imageView3;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.imageView4 = imageView4;
    this.textView8 = textView8;
    this.textView9 = textView9;
    this.imageView5 = imageView5;
    this.textView10 = textView10;
    this.textView11 = textView11;
  }
}
