/*
 * Drives one MainActivity through launch, every bottom-bar tab and a recreate, checking after each
 * step which fragment is visible; fragments are found by tag "0", "1" or "2". Fragments are shown
 * and hidden rather than replaced, so after a round trip the Speed fragment is the same instance.
 * It also checks the analytics start and event lines logged under MobclickAgent, and the
 * navigation bar colour applied at launch.
 */
package com.obsavo.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.obsavo.speedtest.activity.MainActivity;
import com.obsavo.speedtest.fragment.AboutFragment;
import com.obsavo.speedtest.fragment.HistoryFragment;
import com.obsavo.speedtest.fragment.SpeedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launch and tab navigation, started the way Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsSpeedTabAndTabsSwapFragments() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup runs create through resume; idling the main looper then commits the fragment
        // transactions queued during it.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The analytics output is matched as exact log text, so any change in app key, channel or
        // message format breaks this check.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.equals("start appkey=speedtest-appkey channel=default E_UM_NORMAL")));
        assertEquals(activity.getResources().getColor(R.color.colorNaviBarColor, null),
                activity.getWindow().getNavigationBarColor());

        BottomNavigationView bar = activity.findViewById(R.id.bottomTabBar);
        assertEquals(3, bar.getMenu().size());
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Each tag is the position of the fragment's tab in the bar: 0 Speed, 1 History, 2
        // Setting.
        Fragment speed = fragments.findFragmentByTag("0");
        assertTrue(speed instanceof SpeedFragment);
        assertTrue(speed.isVisible());
        assertEquals("--", ((TextView) activity.findViewById(R.id.tvPingValue)).getText().toString());
        assertEquals("--", ((TextView) activity.findViewById(R.id.tvDownloadValue)).getText().toString());

        bar.setSelectedItemId(R.id.navigation_history);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment history = fragments.findFragmentByTag("1");
        assertTrue(history instanceof HistoryFragment);
        assertTrue(history.isVisible());
        assertFalse(speed.isVisible());

        bar.setSelectedItemId(R.id.navigation_setting);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment about = fragments.findFragmentByTag("2");
        assertTrue(about instanceof AboutFragment);
        assertTrue(about.isVisible());
        assertFalse(history.isVisible());

        bar.setSelectedItemId(R.id.navigation_test);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(speed, fragments.findFragmentByTag("0"));
        assertTrue(speed.isVisible());
        assertFalse(about.isVisible());
        // Selecting the settings tab is expected to be logged as an event named after its menu id.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.equals("event navigation_setting")));

        // recreated (a rotation) on the History tab: History alone is shown, and the bar still swaps it
        bar.setSelectedItemId(R.id.navigation_history);
        // recreate saves state, then destroys and rebuilds the activity, so the fragment manager,
        // the bar and the views must all be fetched again from the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        fragments = activity.getSupportFragmentManager();
        bar = activity.findViewById(R.id.bottomTabBar);
        // The restored bar keeps History selected, and all three fragments come back by tag with
        // only History shown.
        assertEquals(R.id.navigation_history, bar.getSelectedItemId());
        assertTrue(fragments.findFragmentByTag("1").isVisible());
        assertFalse(fragments.findFragmentByTag("0").isVisible());
        assertFalse(fragments.findFragmentByTag("2").isVisible());
        bar.setSelectedItemId(R.id.navigation_test);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.findFragmentByTag("0").isVisible());
        assertFalse(fragments.findFragmentByTag("1").isVisible());
    }
}
