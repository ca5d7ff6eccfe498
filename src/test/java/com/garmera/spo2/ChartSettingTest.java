/*
 * Drives the main activity's chart, export and settings screens against records the tests write
 * straight through RecordDAO. Each record of the default user is paired with one of a second user
 * at the same time, so the checks can show that screens display or change only the current user's
 * data. Record i has SpO2 80+i, PR 60+i and a time i minutes after a fixed base, which lets the
 * helpers predict every charted point, value text and date. Each test starts its own main activity
 * before it adds records, and reaches screens through the sliding menu.
 */
package com.garmera.spo2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.custom_view.SlidingMenu;
import com.garmera.spo2.fragment.SettingFragment;
import com.garmera.spo2.record.Record;
import com.garmera.spo2.record.RecordDAO;
import com.garmera.spo2.user.User;
import com.garmera.spo2.util.DateUtils;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 9: the chart, the export and the settings, with records the tests store. */
public class ChartSettingTest extends AppTest {
    /**
     * OTHER owns a parallel set of records that the chart must leave out and that clearing must
     * keep.
     */
    private static final String USER = User.DEFAULT_USER_NAME, OTHER = "Other";
    private MainActivity main;

    /**
     * Record i is i minutes after the base; for example, time(2) is 1_600_000_120_000. The L on
     * 60_000L makes the product a long.
     */
    private static long time(int i) {
        return 1_600_000_000_000L + i * 60_000L;
    }

    /** Stores the current user's records from..to-1 (SpO2 80+i, PR 60+i), each followed by another user's. */
    private static void addRecords(int from, int to) {
        for (int i = from; i < to; i++) {
            RecordDAO.insertRecord(new Record(USER, time(i), 80 + i, 60 + i, 5));
            RecordDAO.insertRecord(new Record(OTHER, time(i), 70, 50, 3));
        }
    }

    /** Opens the menu and taps an entry in it, which switches the screen and closes the menu. */
    private void open(int entry) throws Exception {
        // settle after each step lets the menu's movement finish before the entry is tapped and
        // again after the screen switch.
        main.getmSlidingMenu().openMenu();
        settle();
        click(main.findViewById(entry));
        settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void assertShown(int i) {
        // All three texts come from record i, and the date is formatted through
        // DateUtils.Long2Date, so the check follows whatever format it produces.
        assertEquals(String.valueOf(80 + i), text(R.id.tvChartSpO2));
        assertEquals(String.valueOf(60 + i), text(R.id.tvChartPulseRate));
        assertEquals(DateUtils.Long2Date(time(i)), text(R.id.tvRecordDate));
    }

    private static List<String> points(LineChartView chart) {
        // Reads the first line of the chart data as "x:y" strings with both floats cast to int, so
        // a point at x 0, y 80 becomes "0:80".
        List<String> out = new ArrayList<>();
        for (PointValue v : chart.getLineChartData().getLines().get(0).getValues())
            out.add((int) v.getX() + ":" + (int) v.getY());
        return out;
    }

    /** Asserts both charts hold the records from..to-1, oldest at x 0. */
    private void assertCharted(int from, int to) {
        // x counts from 0 for the oldest record in view, so assertCharted(3, 15) expects "0:83" to
        // "11:94" for SpO2 and "0:63" to "11:74" for PR.
        List<String> spo2 = new ArrayList<>(), pr = new ArrayList<>();
        for (int i = from; i < to; i++) {
            spo2.add((i - from) + ":" + (80 + i));
            pr.add((i - from) + ":" + (60 + i));
        }
        assertEquals(spo2, points(main.mChartFragment.chartSpO2));
        assertEquals(pr, points(main.mChartFragment.chartPulseRate));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event time share one uptime, so each event looks instant; the final 0 is the
        // meta state.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        // recycle hands the obtained event back to its pool once it has been dispatched.
        e.recycle();
    }

    /** Drags a finger across the SpO2 chart by dx pixels. */
    private void swipe(float dx) {
        View chart = main.mChartFragment.chartSpO2;
        // A positive dx drags to the right, which the test below treats as one step towards older
        // records, like ivMoveLeft.
        touch(chart, MotionEvent.ACTION_DOWN, 200, 50);
        touch(chart, MotionEvent.ACTION_MOVE, 200 + dx, 50);
        touch(chart, MotionEvent.ACTION_UP, 200 + dx, 50);
    }

    /** Taps the SpO2 chart on its point i, where the chart draws it. */
    private void tap(int i) {
        LineChartView chart = main.mChartFragment.chartSpO2;
        PointValue v = chart.getLineChartData().getLines().get(0).getValues().get(i);
        // computeRawX and computeRawY turn the point's chart values into view pixels, so the tap
        // lands on the point whatever the current viewport.
        float x = chart.getChartComputator().computeRawX(v.getX());
        float y = chart.getChartComputator().computeRawY(v.getY());
        touch(chart, MotionEvent.ACTION_DOWN, x, y);
        touch(chart, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartShowsNewestTwelveStepsAndSelects() throws Exception {
        main = startMain();
        // Fewer records than the 12-wide window: all are charted and point i is record i.
        addRecords(0, 3);
        open(R.id.llMenuChart);
        assertCharted(0, 3);
        assertShown(2);
        tap(0);
        assertShown(0);
        // With only three records there is nothing older, so the window stays where it is.
        click(main.findViewById(R.id.ivMoveLeft));
        assertCharted(0, 3);
        tap(1);
        assertShown(1);

        // 15 records: the newest 12 are charted; the chart reloads when shown again.
        addRecords(3, 15);
        // Back returns to the measure screen, so opening the chart again must load the twelve
        // newest of the 15 records.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        open(R.id.llMenuChart);
        assertCharted(3, 15);
        assertShown(14);
        // Draws the screen, which runs the chart library's axis code on real graphics.
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        // One step left shows records 2 to 13 and selects record 2, the one that has just come
        // into view.
        click(main.findViewById(R.id.ivMoveLeft));
        assertShown(2);
        assertCharted(2, 14);
        click(main.findViewById(R.id.ivMoveRight));
        assertShown(14);
        assertCharted(3, 15);
        // An 80-pixel drag to the right moves one step like ivMoveLeft, and dragging -80 moves
        // back to the newest window.
        swipe(80);
        assertShown(2);
        assertCharted(2, 14);
        swipe(-80);
        assertShown(14);
        assertCharted(3, 15);
        click(main.findViewById(R.id.ivMoveRight)); // nothing newer: no step
        assertShown(14);
        // In the window of records 3 to 14, point 5 is record 3+5=8.
        tap(5);
        assertShown(8);

        SlidingMenu menu = main.getmSlidingMenu();
        assertFalse(menu.isMenuOpen());
        click(main.findViewById(R.id.btnChartMenu));
        settle();
        assertTrue(menu.isMenuOpen());
        // A scroll of 0 is the same position MainFrameTest expects for an open menu.
        assertEquals(0, menu.getScrollX());
    }

    @Test
    public void exportWritesUserRecordsAndSendsFile() throws Exception {
        main = startMain();
        addRecords(0, 3);
        open(R.id.llMenuChart);
        click(main.findViewById(R.id.btnChartExport));
        // The started intent is kept in a one-element array because the lambda can only write
        // through an effectively final variable.
        Intent[] send = new Intent[1];
        await(() -> (send[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, send[0].getAction());
        // The file's path is read back from the stream Uri, so the test checks the file the app
        // actually attached.
        File file = new File(((Uri) send[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "BerryMed"), file.getParentFile());
        // The name must be the current user's name, a dash, a stamp of digits, underscores and
        // dashes, then .csv.
        assertTrue(file.getName(), file.getName().matches(USER + "-[0-9_-]+\\.csv"));
        List<String> expected = new ArrayList<>();
        expected.add("name,time,spo2,pr,pi");
        // The date text may hold commas ("Sep 13, 2020, ..." in en_US), so it must be quoted to stay one field.
        for (int i = 0; i < 3; i++)
            expected.add(USER + ",\"" + DateUtils.Long2Date(time(i)) + "\"," + (80 + i) + "," + (60 + i) + ",5");
        // Only the current user's three rows appear, even though the other user has records at the
        // same times.
        assertEquals(expected, Files.readAllLines(file.toPath()));
    }

    /** Sends one beep packet (PI 5, PR 75) to the measure screen and waits until it shows the SpO2. */
    private void feedBeepPacket(int spo2) throws Exception {
        // Header 0xC5 is the beep packet shape that ParseRunnableTest decodes; byte 1 is the wave
        // value 50, byte 3 the PR.
        main.mMeasureFragment.onReceiveData(new byte[] {(byte) 0xC5, 50, 0, 75, (byte) spo2});
        await(() -> text(R.id.tvSpO2).equals(String.valueOf(spo2)));
    }

    @Test
    public void settingsBeepClearRecordsAndAbout() throws Exception {
        main = startMain();
        // The beep's SoundPool is private; its shadow records what was played.
        Field poolField = main.mMeasureFragment.getClass().getDeclaredField("mBeepSoundPool");
        poolField.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) poolField.get(main.mMeasureFragment));
        feedBeepPacket(90);
        // The beep is on by default, so the first packet must play the beep resource.
        await(() -> pool.wasResourcePlayed(R.raw.beep));

        addRecords(0, 2);
        open(R.id.llMenuSetting);
        SwitchButton beep = (SwitchButton) main.findViewById(R.id.swPulseBeepBtn);
        assertTrue(beep.isChecked());
        beep.performClick();
        // getBoolean defaults to true here, so this only passes once the switch has actually
        // stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(SettingFragment.PULSE_BEEP_ENALBE, true));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        // Earlier plays are forgotten, so the next check sees only what happens after the switch
        // change.
        pool.clearPlayed();
        // A different SpO2 from the previous 90 makes the await wait for this packet; with 90
        // again it would return at once.
        feedBeepPacket(91);
        assertFalse(pool.wasResourcePlayed(R.raw.beep));

        open(R.id.llMenuSetting);
        // The same switch view still shows off when the screen is opened again.
        assertFalse(beep.isChecked());
        click(main.findViewById(R.id.rlSettingClearRecords));
        assertEquals(View.VISIBLE, main.findViewById(R.id.flSettingDialog).getVisibility());
        click(main.findViewById(R.id.btnClear));
        // addRecords(0, 2) made two records for each user, and clearing removes only the current
        // user's.
        assertEquals(0, count(USER));
        assertEquals(2, count(OTHER));

        click(main.findViewById(R.id.rlSettingAboutUs));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(main.getString(R.string.setting_site)), view.getData());
    }
}
