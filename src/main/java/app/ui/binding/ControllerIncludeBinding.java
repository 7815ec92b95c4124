/*
 * Plain view binding for the controller include. bind looks up the image and both labels under a
 * given root and returns them together with that root, or throws when one is missing. It keeps no
 * dirty flags and has no rebind step; it only holds references.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zaltatro.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("unchecked")
public final class ControllerIncludeBinding {
  /**
   * The root of the bound tree; it is the same object as controllerContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView controllerImage;

  @NonNull
  public final RelativeLayout controllerContainer;

  @NonNull
  public final TextView stationsLabel;

  @NonNull
  public final TextView typeLabel;

  private ControllerIncludeBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView controllerImage, @NonNull RelativeLayout controllerContainer,
      @NonNull TextView stationsLabel, @NonNull TextView typeLabel) {
    this.rootView = rootView;
    this.controllerImage = controllerImage;
    this.controllerContainer = controllerContainer;
    this.stationsLabel = stationsLabel;
    this.typeLabel = typeLabel;
  }

  @NonNull
  public static ControllerIncludeBinding bind(@NonNull View rootView) {
    // id holds the view id last looked up, for the error message
    int id;
    missingId: {
      // Lookups run in this order and stop at the first miss, so only that view's id reaches the
      // error message.
      id = R.id.controllerImage;
      ImageView controllerImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (controllerImage == null) {
        break missingId;
      }
      // The root doubles as the container; the cast throws ClassCastException if it is not a
      // RelativeLayout, and that happens only after the image lookup has succeeded.
      RelativeLayout controllerContainer = (RelativeLayout) rootView;

      id = R.id.stationsLabel;
      TextView stationsLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stationsLabel == null) {
        break missingId;
      }

      id = R.id.typeLabel;
      TextView typeLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (typeLabel == null) {
        break missingId;
      }

      return new ControllerIncludeBinding((RelativeLayout) rootView, controllerImage,
          controllerContainer, stationsLabel, typeLabel);
    }
    // For example, if typeLabel is absent, id still holds R.id.typeLabel, and the message ends
    // with that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
