/*
 * Copies five views out of an inflated layout into the matching fields of a
 * ControllerHomepageDelayWateringActivity, so the activity can use them as soon as the binding
 * constructor returns.
 */
package com.zaltatro.ui;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltatro.R;

public class ControllerHomepageDelayWateringActivity_ViewBinding implements Unbinder {

  public ControllerHomepageDelayWateringActivity_ViewBinding(
      ControllerHomepageDelayWateringActivity target, View view) {
    // Each lookup throws if the id is absent from the view tree or the view has another class; the
    // quoted string names the field in that error.
    target.toolbarTitle = Utils.findRequiredViewAsType(view, R.id.toolbarTitle, "field 'toolbarTitle'", TextView.class);
    target.snoozeLabel = Utils.findRequiredViewAsType(view, R.id.snoozeLabel, "field 'snoozeLabel'", TextView.class);
    target.snoozeSlider = Utils.findRequiredViewAsType(view, R.id.snoozeSlider, "field 'snoozeSlider'", SeekBar.class);
    target.cancelButton = Utils.findRequiredViewAsType(view, R.id.cancelButton, "field 'cancelButton'", Button.class);
    target.saveButton = Utils.findRequiredViewAsType(view, R.id.saveButton, "field 'saveButton'", Button.class);
  }

  /**
   * The body is empty, so the activity's fields keep their view references after unbinding.
   */
  @Override
  public void unbind() {
  }

}
