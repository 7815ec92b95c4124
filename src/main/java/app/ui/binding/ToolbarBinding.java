/*
 * Abstract binding exposing a toolbar layout's Toolbar, logo image, and back and menu image
 * buttons as final fields, each set once by the protected constructor. It declares no inflate
 * helpers, so a subclass must supply the views it has already found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ToolbarBinding extends ViewDataBinding {
  
  @NonNull
  public final Toolbar toolbar;
  
  @NonNull
  public final ImageView logoImage;
  
  @NonNull
  public final ImageButton backButton;
  
  @NonNull
  public final ImageButton menuButton;
  
  /**
   * backButton and menuButton share the ImageButton type, so swapping them compiles but attaches
   * each field to the other button.
   */
  protected ToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Toolbar toolbar, ImageView logoImage, ImageButton backButton, ImageButton menuButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.logoImage = logoImage;
    this.backButton = backButton;
    this.menuButton = menuButton;
  }
}
