/*
 * Shows a help menu of topic buttons. Each click handler sends an analytics event, reads an HTML
 * raw resource and passes it to showHelpContent, which swaps the button list for a web view under
 * the topic's title. A non-null detailLayout marks an open topic. The cancel button and back key
 * close that topic and return to the menu, or finish the activity when no topic is open.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;
import com.zaltatro.ui.uiHelpers.BaseActivity;

public class HelpActivity extends BaseActivity {
    protected TextView titleView;
    /**
     * Null while the menu is showing; set by showHelpContent and cleared when a topic is closed.
     */
    protected RelativeLayout detailLayout;

    public void cancelButtonClick(View v) {
        // With no topic open the activity finishes. Otherwise the menu and its title are restored.
        if (detailLayout == null) {
            finish();
        } else {
            detailLayout.setVisibility(View.GONE);
            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.helpSupport));
            // Resetting to null lets the next cancel or back press finish the activity.
            detailLayout = null;
        }

    }

    protected void showHelpContent(String title, String content) {
        titleView.setText(title);

        // The same eulaLayout container holds every topic.
        detailLayout = findViewById(R.id.eulaLayout);
        detailLayout.setVisibility(View.VISIBLE);
        // The button list is hidden while a topic is shown.
        findViewById(R.id.buttonLayout).setVisibility(View.GONE);

        WebView eulaWebView = findViewById(R.id.eulaWebView);

        // With a null base URL, the HTML is rendered as UTF-8 and relative links have no base to
        // resolve against.
        eulaWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    public void errorHelpClick(View v) {
        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.helpScreen, "Error Messages");

        // For example, the error button shows help_error_messages under the errorMessages title
        // and logs "Error Messages".
        String content = JSONResourceReadingUtility.stringResourceReader(getResources(), R.raw.help_error_messages);
        showHelpContent(getResources().getString(R.string.errorMessages), content);
    }

    public void generalHelpClick(View v) {
        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.helpScreen, "General");

        String content = JSONResourceReadingUtility.stringResourceReader(getResources(), R.raw.help_general);
        showHelpContent(getResources().getString(R.string.general), content);
    }

    public void notificationHelpClick(View v) {
        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.helpScreen, "Notifications");

        String content = JSONResourceReadingUtility.stringResourceReader(getResources(), R.raw.help_notifications);
        showHelpContent(getResources().getString(R.string.notifications), content);
    }

    /**
     * cancelButtonClick does not use its view argument, so passing null is fine.
     */
    @Override
    public void onBackPressed() {
        // Back closes an open topic; with no topic open it leaves the screen.
        if (detailLayout != null) cancelButtonClick(null);
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        titleView = findViewById(R.id.toolbarTitle);
        titleView.setText(getResources().getString(R.string.helpSupport));
        // The toolbar's cancel button is relabelled as back and the save button is hidden, so back
        // is the only toolbar action.
        TextView mBackButtonTextView = (Button) findViewById(R.id.cancelButton);
        Button mForwardButtonTextView = (Button) findViewById(R.id.saveButton);
        mForwardButtonTextView.setVisibility(View.INVISIBLE);
        mBackButtonTextView.setText(getString(R.string.back));

    }

    public void setupHelpClick(View v) {
        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.helpScreen, "Setup_Operation");

        String content = JSONResourceReadingUtility.stringResourceReader(getResources(), R.raw.help_setup_operation);
        showHelpContent(getResources().getString(R.string.setupOperationTitle), content);
    }
}
