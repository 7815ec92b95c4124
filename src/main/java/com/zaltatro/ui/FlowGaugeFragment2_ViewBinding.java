/*
 * Copies the gauge dialog's twelve views out of an inflated view into FlowGaugeFragment2's fields.
 * ButterKnife.bind(this, view) in onCreateView builds this class, so every field is set before the
 * fragment reads any of them. Each lookup throws if the id is missing or the view has another
 * type, naming the field in the message.
 */
package com.zaltatro.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltatro.R;

public class FlowGaugeFragment2_ViewBinding implements Unbinder {

  public FlowGaugeFragment2_ViewBinding(
      FlowGaugeFragment2 target, View view) {
    target.statusText = Utils.findRequiredViewAsType(view, R.id.statusText, "field 'statusText'", TextView.class);
    target.gaugeRelLayout = Utils
        .findRequiredViewAsType(view, R.id.gaugeRelLayout, "field 'gaugeRelLayout'", RelativeLayout.class);
    target.gaugeBackground = Utils
        .findRequiredViewAsType(view, R.id.gaugeBackground, "field 'gaugeBackground'", ImageView.class);
    target.gaugeDismissButton = Utils
        .findRequiredViewAsType(view, R.id.gaugeDismissButton, "field 'gaugeDismissButton'", Button.class);
    target.flowValueText = Utils.findRequiredViewAsType(view, R.id.flowValueText, "field 'flowValueText'", TextView.class);
    target.learnedFlowLabel = Utils
        .findRequiredViewAsType(view, R.id.learnedFlowLabel, "field 'learnedFlowLabel'", TextView.class);
    target.learnedFlowText = Utils
        .findRequiredViewAsType(view, R.id.learnedFlowText, "field 'learnedFlowText'", TextView.class);
    target.lowFlowLabels = Utils
        .findRequiredViewAsType(view, R.id.lowFlowLabels, "field 'lowFlowLabels'", LinearLayout.class);
    target.lowFlowText = Utils.findRequiredViewAsType(view, R.id.lowFlowText, "field 'lowFlowText'", TextView.class);
    target.highFlowLabels = Utils
        .findRequiredViewAsType(view, R.id.highFlowLabels, "field 'highFlowLabels'", LinearLayout.class);
    // The id highFlowText binds to the field spelled highFlowtext, so renaming that field also
    // means changing the field string here.
    target.highFlowtext = Utils.findRequiredViewAsType(view, R.id.highFlowText, "field 'highFlowtext'", TextView.class);
    target.countdownText = Utils.findRequiredViewAsType(view, R.id.countdownText, "field 'countdownText'", TextView.class);
  }

  /**
   * The body is empty, so the fragment's fields keep their view references after unbinding.
   */
  @Override
  public void unbind() {
  }

}
