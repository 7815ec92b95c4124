/*
 * Takes the result string of a Flume authorization started by FlumeToggleListener: a non-empty
 * result is written through its field, an empty one turns its toggle back off.
 */
package com.zaltatro.ui;

class FlumeResultHandler implements ControllerSettingsAdapter.StringResultCallback {
    FlumeResultHandler(FlumeToggleListener flumeToggleListener) {
        this.toggleListener = flumeToggleListener;
    }
    final FlumeToggleListener toggleListener;

    @Override
    public void onResult(String FlumeResult) {
        if (!FlumeResult.isEmpty()) {
            toggleListener.field.updateControllerWithValue(FlumeResult, toggleListener.button);
        } else {
            toggleListener.button.setChecked(false);
        }
    }
}
