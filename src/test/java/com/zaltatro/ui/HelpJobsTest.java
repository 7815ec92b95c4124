/*
 * Checks the help screen reached from the home screen's help button: choosing a topic shows its
 * title and loads its raw resource text into the web view, and back from a topic returns to the
 * topic buttons without leaving the screen. The agreement is marked accepted before each test so
 * the home screen shows its list and buttons instead of it.
 */
package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help topics, opened from the home screen's help button. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void eulaAccepted() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("eulaAccepted", true).apply();
    }

    @Test
    public void opensAHelpTopicAndShowsItsText() {
        HelpActivity help = openHelp();

        // The topic button is found by its visible text.
        click(find(help.getWindow().getDecorView(), "Setup and operation"));

        assertEquals(help.getString(R.string.setupOperationTitle), ((TextView) help.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals(View.VISIBLE, help.findViewById(R.id.eulaLayout).getVisibility());
        // The web view must receive exactly the text of help_setup_operation, compared with what
        // its last loadDataWithBaseURL call got.
        assertEquals(JSONResourceReadingUtility.stringResourceReader(help.getResources(), R.raw.help_setup_operation),
                shadowOf((WebView) help.findViewById(R.id.eulaWebView)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void backFromATopicReturnsToTheTopicsAndStaysOnHelp() {
        HelpActivity help = openHelp();
        click(find(help.getWindow().getDecorView(), "General"));

        // Back on a topic is handled inside the screen: it must hide the topic view, show the
        // buttons again and restore the help title, not finish.
        help.onBackPressed();
        // Idling runs whatever the back press posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(help.isFinishing());
        assertEquals(View.GONE, help.findViewById(R.id.eulaLayout).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(help.getString(R.string.helpSupport), ((TextView) help.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** home screen, then its help button */
    private HelpActivity openHelp() {
        MainActivity home = launchHome().get();
        click(home.findViewById(R.id.helpButton));
        // The help screen is built from the intent the button started, after checking that intent
        // targets HelpActivity.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }
}
