package com.zaltatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the stand-in controller and cloud start on this machine and the app's
 * settings point at them; Robolectric boots the Application from the manifest, then the launcher; the visible texts of its screen are printed and the screen is written to
 * target/screenshots/start.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The model comes from -Dcontroller and defaults to ESP_TM2. It must be a ControllerType
        // constant name, because seedAsAfterSetup passes it to valueOf, which throws on any other
        // name.
        String model = System.getProperty("controller", "ESP_TM2");
        // The app's settings are pointed at the local hosts before anything is stored or launched,
        // so the first call the app makes already reaches them.
        StandIns standIns = StandIns.start(model, null).pointAppHere();
        try {
            seedAsAfterSetup(standIns, model);
            launch();
        } finally {
            // This runs even when seeding or launching throws, so the hosts' ports are freed for
            // the next run.
            standIns.stop();
        }
    }

    /**
     * The state a person reaches the home list in: the stand-in controller stored as setup stores
     * it (through ControllerManager) and the EULA accepted on the first run.
     */
    private static void seedAsAfterSetup(StandIns standIns, String model) {
        RBController controller = ControllerManager.getInstance().createRBController(ControllerType.valueOf(model));
        controller.setName("Garden");
        controller.getControllerInfo().getNetworkInfo().setMacAddress(standIns.controller.mac);
        controller.setSerialNumber(standIns.controller.sip.serial);
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);
        // apply() writes to disk later but updates the in-memory preferences at once, so the
        // launcher already reads the EULA as accepted.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("eulaAccepted", true).apply();
    }

    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);   // a screen the manifest lacks does not start
        System.out.println("[start] application " + app.getClass().getName() + " started");
        // The manifest must declare a launcher activity. Without one this intent is null.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcher = launch.getComponent().getClassName();
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(launcher).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] launcher " + launcher + " is not in the build yet; the Application alone was booted");
            return;
        }
        // setup() takes the screen to resumed and visible. The launch intent is passed so
        // getIntent() returns it.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // This runs what the screen posted while starting, before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] " + launcher + " shows:");
        printTexts(root);
        // The decor view must be laid out with a nonzero size, because createBitmap rejects a
        // width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which is the project root
        // under mvn.
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen written to " + png.getAbsolutePath());
    }

    /**
     * A hidden view hides its whole subtree here, and empty texts are skipped.
     * ControllerCalls.texts differs: it keeps empty texts and descends into invisible groups.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
