/*
 * Checks the app's first screens: the three-page intro, the launch into the main activity, and the
 * main frame's sliding menu, screen switching and key handling. The intro shows its start button
 * only on the last page and is skipped once finished. Launch must land on the default user and the
 * measure screen.
 */
package com.garmera.spo2;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garmera.spo2.activity.LaunchActivity;
import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.activity.SplashActivity;
import com.garmera.spo2.activity.UserActivity;
import com.garmera.spo2.custom_view.SlidingMenu;
import com.garmera.spo2.user.User;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: the intro, the launch and the main frame with its menu and back key. */
public class MainFrameTest extends AppTest {
    @Test
    public void introShowsStartOnThirdPageAndRunsOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.vpSplash);
        View start = splash.findViewById(R.id.btn_splash_start);
        assertEquals(3, pager.getAdapter().getCount());
        // With smoothScroll false, the pager jumps pages at once, so visibility can be checked
        // right after each move; going back to page 1 must hide the button again.
        pager.setCurrentItem(1, false);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2, false);
        assertEquals(View.VISIBLE, start.getVisibility());
        pager.setCurrentItem(1, false);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2, false);
        click(start);
        assertTrue(splash.isFinishing());
        assertEquals(LaunchActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A second intro, built after the start tap, finishes during setup and goes straight to
        // LaunchActivity.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(LaunchActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchOpensMainWithDefaultUser() {
        MainActivity main = startMain();
        assertEquals(User.DEFAULT_USER_NAME, ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(User.DEFAULT_USER_NAME, main.currentUser.getName());
        // The measure fragment is the first screen shown.
        assertSame(main.mMeasureFragment, main.curFragmet);
    }

    @Test
    public void menuSwitchesScreensAndBackReturnsOrExits() throws Exception {
        MainActivity main = startMain();
        SlidingMenu menu = main.getmSlidingMenu();
        click(main.findViewById(R.id.btnMeasureMenu));
        settle();
        assertTrue(menu.isMenuOpen());
        assertEquals(0, menu.getScrollX());
        // With the menu open, the menu key closes it.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        settle();
        assertFalse(menu.isMenuOpen());
        // When closed, the scroll equals the content's width minus the menu view's width; an open
        // menu sits at scroll 0.
        assertEquals(menu.getChildAt(0).getWidth() - menu.getWidth(), menu.getScrollX());

        // Entries are tapped directly here, so they switch screens even while the menu is closed.
        click(main.findViewById(R.id.llMenuChart));
        assertSame(main.mChartFragment, main.curFragmet);
        click(main.findViewById(R.id.llMenuSetting));
        assertSame(main.mSettingFragment, main.curFragmet);
        // Back from another screen returns to measuring instead of leaving.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertSame(main.mMeasureFragment, main.curFragmet);

        click(main.findViewById(R.id.llMenuUser));
        Intent users = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), users.getComponent().getClassName());

        // The volume keys are left to the system.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Back on the measure screen only shows the exit tip, and the activity keeps running after
        // a single press.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(main.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
