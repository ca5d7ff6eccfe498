package com.garmera.spo2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.garmera.spo2.activity.LaunchActivity;
import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.record.RecordDAO;
import com.garmera.spo2.usbserial.USBCommManager;
import com.garmera.spo2.user.UserDAO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: each test starts with a new application, so the process-wide handles
 * that the app keeps in static fields are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> mainController;

    /**
     * Runs before each test; without it, the DAOs' databases and the USB manager from the previous
     * test's application would be reused.
     */
    @Before
    public void resetStatics() throws Exception {
        setStatic(UserDAO.class, "userDB", null);
        setStatic(RecordDAO.class, "recordDB", null);
        setStatic(USBCommManager.class, "sInstance", null);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts LaunchActivity as the intro does, and MainActivity from the intent it sends. */
    protected MainActivity startMain() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity finishes itself, so MainActivity is built from the intent it started.
        Intent next = shadowOf(launch).getNextStartedActivity();
        // visible attaches the window so that views are measured and drawn.
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        idle();
        return mainController.get();
    }

    /** Runs the main looper for a second, so that animations and scrolls end. */
    protected static void idle() {
        // idleFor advances the looper's clock, so tasks posted with delays up to a second also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper, then the menu's smooth scroll, which Robolectric draws no frames for. */
    protected void settle() {
        idle();
        mainController.get().getmSlidingMenu().computeScroll();
    }

    /**
     * Taps a view as a person does: xUtils drops a tap that comes within 300 ms (wall clock) of
     * the last one, so that time is taken as passed.
     */
    protected static void click(View view) throws Exception {
        // Reset through reflection because the field is private and static inside xUtils.
        setStatic(Class.forName("org.xutils.view.EventListenerManager$DynamicHandler"), "lastClickTime", 0L);
        view.performClick();
    }

    /** Waits up to 5 s of real time for the app's own threads, running what they post to the main looper. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok;
        // At most 100 checks 50 ms apart, about 5 s. ok keeps the last result, so the assert sees
        // the final check.
        for (int i = 0; !(ok = done.getAsBoolean()) && i < 100; i++) {
            Thread.sleep(50);
            // The real sleep lets background threads run; idle then runs what they posted to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok);
    }

    protected static int count(String name) {
        // try-with-resources closes the cursor after counting.
        try (Cursor cursor = RecordDAO.getCursor(name)) {
            return cursor.getCount();
        }
    }

    protected static void setCurrentUser(String name) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(com.garmera.spo2.user.User.CURRENT_USER_NAME, name).commit();
    }
}
