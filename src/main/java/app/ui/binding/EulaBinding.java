/*
 * Holds final references to five views: a RelativeLayout container, a WebView, a LinearLayout row,
 * and accept and decline Buttons. There are no inflate methods. EulaBindingImpl locates the views
 * and passes them to the constructor, which stores them unchanged and forwards the binding
 * component, root and local field count to ViewDataBinding.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class EulaBinding extends ViewDataBinding {
  @NonNull
  public final Button acceptButton;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button declineButton;

  @NonNull
  public final RelativeLayout eulaContainer;

  @NonNull
  public final WebView eulaWebView;

  protected EulaBinding(Object _bindingComponent, View root, int localFieldCount,
      Button acceptButton, LinearLayout buttonLayout, Button declineButton,
      RelativeLayout eulaContainer, WebView eulaWebView) {
    super(_bindingComponent, root, localFieldCount);
    this.acceptButton = acceptButton;
    this.buttonLayout = buttonLayout;
    this.declineButton = declineButton;
    this.eulaContainer = eulaContainer;
    this.eulaWebView = eulaWebView;
  }
}
