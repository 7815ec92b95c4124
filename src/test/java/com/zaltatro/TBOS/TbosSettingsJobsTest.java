/*
 * Drives the TBOS settings screens under Robolectric against a TbosPeripheral and then checks the
 * peripheral's fields to see what the app wrote. Each test follows the same steps. It opens the
 * home activity with open(), walks into child screens with child(), and edits through clicks,
 * dialogs and listener calls. It then returns with onBackPressed followed by back(), and saves
 * with onSaveSync. idle() runs the main looper so the queued work of a click or a save ends before
 * the asserts read the peripheral. tearDown's endBluetooth pairs with setUp's phoneWithBluetooth,
 * so each test starts from a fresh Bluetooth setup.
 */
package com.zaltatro.TBOS;

import static com.zaltatro.ControllerCalls.endBluetooth;
import static com.zaltatro.ControllerCalls.idle;
import static com.zaltatro.ControllerCalls.phoneWithBluetooth;
import static com.zaltatro.TBOS.TbosJobsTest.back;
import static com.zaltatro.TBOS.TbosJobsTest.child;
import static com.zaltatro.TBOS.TbosJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.R;
import com.zaltatro.TBOS.common.DfuService;
import com.zaltatro.TBOS.ui.Integration.MigTBOSActivity;
import com.zaltatro.TBOS.ui.Solem.AdvancedActivity;
import com.zaltatro.TBOS.ui.Solem.BackupActivity;
import com.zaltatro.TBOS.ui.Solem.BleDfuActivity;
import com.zaltatro.TBOS.ui.Solem.InfoActivity;
import com.zaltatro.TBOS.ui.Solem.OnOffActivity;
import com.zaltatro.TBOS.ui.Solem.PeriodActivity;
import com.zaltatro.TBOS.ui.Solem.ProgramActivity;
import com.zaltatro.TBOS.ui.Solem.ProgramStartTimesActivity;
import com.zaltatro.TBOS.ui.Solem.ProgramStationsDurationActivity;
import com.zaltatro.TBOS.ui.Solem.WeekActivity;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.standin.TbosPeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The TBOS settings jobs from the home list, against the stand-in controller (TbosPeripheral):
 * programs, seasonal adjust, rename, backup, on / off, firmware update; and a programming the app
 * must refuse to send.
 */
@RunWith(RobolectricTestRunner.class)
public class TbosSettingsJobsTest {

    /**
     * A new peripheral per test: tests set its fields before open() so the screens start from
     * them, and read them after a save to see what was sent.
     */
    private TbosPeripheral peripheral;

    @Before
    public void setUp() {
        phoneWithBluetooth();
        peripheral = new TbosPeripheral("F4:78:00:12:34:57", "JARDIN", 4).attach();
        // Start times count minutes after midnight (5 * 60 = 300 is 05:00), while durations count
        // seconds (300 is 5 minutes); the asserts below use the same units.
        peripheral.programs[1].starts[0] = 5 * 60;   // the controller already waters: B at 05:00, valve 2 for 5 minutes
        peripheral.programs[1].durations[1] = 300;
    }

    @After
    public void tearDown() {
        endBluetooth();
    }

    /**
     * Tests open one dialog at a time and act on it at once, so the latest dialog is always the
     * one just opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void programARunsMondayAndThursdayAtSixWithTenMinutesOnValveOne() {
        // Clears program A's days first, so the asserted mask holds only the two days picked
        // below.
        peripheral.programs[0].customDays = 0;
        ActivityController<MigTBOSActivity> home = open(peripheral);
        home.get().onPrograms(null);
        ActivityController<ProgramActivity> programs = child(home, ProgramActivity.class);

        programs.get().findViewById(R.id.weekButton).performClick();
        // The start intent is kept so that receiveResult can later hand WeekActivity's result to
        // the program screen, because Robolectric does not deliver activity results by itself.
        Intent toWeek = shadowOf(programs.get()).peekNextStartedActivity();
        ActivityController<WeekActivity> week = child(programs, WeekActivity.class);
        ListView days = week.get().findViewById(R.id.daysListView);
        shadowOf(days).performItemClick(0);   // Monday
        shadowOf(days).performItemClick(3);   // Thursday
        // The week screen's result code and intent are read only after its back press, so whatever
        // it sets there is what the program screen receives.
        week.get().onBackPressed();
        shadowOf(programs.get()).receiveResult(toWeek, shadowOf(week.get()).getResultCode(), shadowOf(week.get()).getResultIntent());
        back(week, programs);

        programs.get().findViewById(R.id.startTimesButton).performClick();
        ActivityController<ProgramStartTimesActivity> starts = child(programs, ProgramStartTimesActivity.class);
        // Tapping the first start time opens the time picker dialog, which dialog() then returns.
        shadowOf((ListView) starts.get().findViewById(R.id.timesListView)).performItemClick(0);
        TimePicker time = dialog().findViewById(R.id.timePicker);
        time.setHour(6);
        time.setMinute(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work finish on the main looper before the screen is left.
        idle();
        starts.get().onBackPressed();
        back(starts, programs);

        programs.get().findViewById(R.id.durationsButton).performClick();
        ActivityController<ProgramStationsDurationActivity> durations = child(programs, ProgramStationsDurationActivity.class);
        shadowOf((ListView) durations.get().findViewById(R.id.timesListView)).performItemClick(0);
        ((NumberPicker) dialog().findViewById(R.id.minutePicker)).setValue(10);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        durations.get().onBackPressed();
        back(durations, programs);

        programs.get().onBackPressed();
        back(programs, home);
        home.get().onSaveSync(null);
        idle();

        // The days clicked at positions 0 and 3 land as bits 0 and 3 of the mask: 1 + 8 = 0x09.
        assertEquals(0x09, peripheral.programs[0].customDays);
        assertEquals(0, peripheral.programs[0].frequency);
        // 06:00 is 6 * 60 = 360 minutes, and the ten minutes picked on valve 1 are 600 seconds.
        assertEquals(6 * 60, peripheral.programs[0].starts[0]);
        assertEquals(10 * 60, peripheral.programs[0].durations[0]);
    }

    /** the period screen shows the program's next watering day again when it is refreshed */
    @Test
    public void thePeriodScreenShowsTheStartDayAgainAfterARefresh() {
        // cyclic is the period length and remaining is the day count that the start day picker
        // shows as 7 when the screen opens.
        peripheral.programs[0].frequency = 4;   // A waters every 10 days, next in 7
        peripheral.programs[0].cyclic = 10;
        peripheral.programs[0].remaining = 7;
        ActivityController<MigTBOSActivity> home = open(peripheral);
        home.get().onPrograms(null);
        ActivityController<ProgramActivity> programs = child(home, ProgramActivity.class);
        programs.get().findViewById(R.id.periodButton).performClick();
        ActivityController<PeriodActivity> period = child(programs, PeriodActivity.class);
        NumberPicker length = period.get().findViewById(R.id.periodLengthPicker);
        NumberPicker startDay = period.get().findViewById(R.id.startDayPicker);
        assertEquals(7, startDay.getValue());
        // NumberPicker.setValue does not fire the change listener, so the test calls the listener
        // itself, moving the length from 9 to 2.
        shadowOf(length).getOnValueChangeListener().onValueChange(length, 9, 2);   // every 3 days
        // After the refill that follows bleTimeoutStop, the start day must still read 7 even
        // though the length was changed.
        period.get().bleTimeoutStop();   // the link drops: the screen shows the program again
        idle();

        assertEquals(7, startDay.getValue());
    }

    @Test
    public void seasonalAdjustOfEightyPercent() {
        ActivityController<MigTBOSActivity> home = open(peripheral);
        home.get().onSeasonalAdjust(null);
        ActivityController<AdvancedActivity> advanced = child(home, AdvancedActivity.class);
        // The test uses the current month's row, so it holds in whichever month it runs.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        ListView months = advanced.get().findViewById(R.id.section1);
        SeekBar bar = months.getChildAt(month).findViewById(R.id.seekBar);
        // Progress 8 becomes 80 in monthlyBudgets, so each bar step stands for 10 percent.
        bar.setProgress(8);
        // setProgress does not call onStopTrackingTouch, so the test calls it to commit the value
        // the way a finished drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        advanced.get().onBackPressed();
        back(advanced, home);
        home.get().onSaveSync(null);
        idle();

        assertEquals(80, peripheral.monthlyBudgets[month]);
    }

    @Test
    public void renameTheController() {
        ActivityController<MigTBOSActivity> home = open(peripheral);
        home.get().onViewSettings(null);
        ActivityController<InfoActivity> info = child(home, InfoActivity.class);
        // The first row of section1 opens the rename dialog with its EditText.
        shadowOf((ListView) info.get().findViewById(R.id.section1)).performItemClick(0);
        ((EditText) dialog().findViewById(R.id.editText)).setText("POTAGER");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info.get().onBackPressed();
        back(info, home);
        home.get().onSaveSync(null);
        idle();

        assertEquals("POTAGER", peripheral.name);
    }

    @Test
    public void saveABackupAndRestoreIt() {
        // This start time is what the backup holds; changing it to 1440 after the backup makes the
        // restore's effect visible.
        peripheral.programs[0].starts[0] = 7 * 60;
        ActivityController<MigTBOSActivity> home = open(peripheral);
        home.get().onViewSettings(null);
        ActivityController<InfoActivity> info = child(home, InfoActivity.class);
        ListView backups = info.get().findViewById(R.id.section4);
        // Row 0 of the backup list saves a backup once the dialog is confirmed, and row 1 opens
        // the restore screen.
        shadowOf(backups).performItemClick(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(peripheral.backup);

        peripheral.programs[0].starts[0] = 1440;   // the programs changed since
        shadowOf(backups).performItemClick(1);
        ActivityController<BackupActivity> restore = child(info, BackupActivity.class);
        restore.get().findViewById(R.id.sendButton).performClick();   // "now" is the picker's first value
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(7 * 60, peripheral.programs[0].starts[0]);
        // Sending with the delay picker left on its first value restores at once, which shows as a
        // backupDelay of 0.
        assertEquals(0, peripheral.backupDelay);
    }

    @Test
    public void offForTwoDaysThenOn() {
        open(peripheral);
        // The on/off screen is built straight from an intent instead of through child(); open()
        // still runs first, so the screen works on the controller it opened.
        ActivityController<OnOffActivity> onOff = Robolectric.buildActivity(OnOffActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnOffActivity.class)).setup();
        onOff.get().findViewById(R.id.offRadioButton).performClick();
        NumberPicker picker = onOff.get().findViewById(R.id.offDaysPicker);
        picker.setValue(2);
        // As with the period screen, the picker's listener is fired by hand, from 0 to 2 days.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 2);
        onOff.get().findViewById(R.id.sendButton).performClick();
        idle();
        assertFalse(peripheral.on);
        assertEquals(2, peripheral.offDays);

        // Choosing on sends with no press of the send button, and the off days go back to 0.
        onOff.get().findViewById(R.id.onRadioButton).performClick();
        idle();
        assertTrue(peripheral.on);
        assertEquals(0, peripheral.offDays);
    }

    @Test
    public void aProgramWithoutAStartTimeIsNotSent() {
        peripheral.programs[0].durations[0] = 600;   // A waters valve 1, but has no start time
        ActivityController<MigTBOSActivity> home = open(peripheral);
        // The frames from opening the connection are cleared, so the loop below checks only what
        // the save sent.
        peripheral.received.clear();
        home.get().onSaveSync(null);
        idle();

        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // The refusal dialog must name the first program of SolemControllers.getCpyController();
        // the message is passed to assertTrue so a failure shows it.
        assertTrue(message, message.contains(SolemControllers.getCpyController().getPrograms().get(0).getName()));
        for (byte[] frame : peripheral.received) assertNotEquals(0x0F, frame[0]);
    }

    @Test
    public void startAFirmwareUpdate() throws InterruptedException {
        peripheral.version = new int[]{5, 2, 30};   // older than the image the app carries
        ActivityController<MigTBOSActivity> home = open(peripheral);
        home.get().onViewSettings(null);
        Intent toInfo = shadowOf(home.get()).peekNextStartedActivity();
        ActivityController<InfoActivity> info = child(home, InfoActivity.class);
        // Row 5 of section3 is the update row. Once it is confirmed, the info screen's result is
        // passed back to home, which then opens BleDfuActivity.
        shadowOf((ListView) info.get().findViewById(R.id.section3)).performItemClick(5);   // software update
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(home.get()).receiveResult(toInfo, shadowOf(info.get()).getResultCode(), null);
        back(info, home);
        ActivityController<BleDfuActivity> update = child(home, BleDfuActivity.class);

        Application app = RuntimeEnvironment.getApplication();
        Intent service = null;
        // Each round advertises the peripheral again, moves the main looper on by 500 ms and
        // sleeps 20 ms of real time for the update thread. With at most 100 rounds, that allows
        // about 50 s of looper time before DfuService starts.
        for (int i = 0; i < 100 && service == null; i++) {   // the update steps run on their own thread
            peripheral.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
            service = shadowOf(app).getNextStartedService();
        }
        // Before DfuService is asked to start, the peripheral must already be in its bootloader,
        // and the service intent must carry its address and the raw tbosbt image.
        assertTrue(peripheral.bootloader);
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(peripheral.mac, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("android.resource://" + app.getPackageName() + "/raw/tbosbt",
                service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI).toString());

        // Robolectric only records started services and does not run them, so the test sends a
        // progress broadcast of 42 by hand.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
        idle();
        // The progress text is the first child of the content view, and it must end in "42 %".
        TextView progress = (TextView) ((ViewGroup) update.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(progress.getText().toString(), progress.getText().toString().endsWith("42 %"));
    }
}
