package com.zaltatro.common;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZaltaTroTest {

    /** The manifest's Application starts: onCreate ran through the whole chain. */
    @Test
    public void applicationStartsWithItsCrashHandler() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SolemZaltaTro);
        assertSame(app, ZaltaTroApplication.getApplication());
        assertSame(Config.ServerEnvironment.PRODUCTION, Config.serverEnvironment);
        Thread thread = Thread.currentThread();
        // With no handler of its own, a thread reports its thread group as its handler, so this
        // shows one was installed.
        assertNotSame(thread.getThreadGroup(), thread.getUncaughtExceptionHandler());
        // remote config defaults shipped with the app are in place
        assertTrue(ZaltaTro.getRemoteConfigStringValue(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS).equals("[]"));
        // the handler reports an uncaught exception to analytics and Crashlytics, then passes it on
        // to the default handler (on a phone, the one that ends the process)
        Thread.UncaughtExceptionHandler crashlytics = Thread.getDefaultUncaughtExceptionHandler();
        // An array so the lambda can record what reaches the default handler.
        Throwable[] passedOn = {null};
        // Replaced so that passing the exception on does not end the test run; put back below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        RuntimeException uncaught = new RuntimeException("uncaught");
        // Called directly: the handler only runs on an exception no code caught.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, uncaught);
        Thread.setDefaultUncaughtExceptionHandler(crashlytics);
        assertSame(uncaught, passedOn[0]);
    }
}
