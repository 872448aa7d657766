/*
 * Robolectric tests that open the Setting tab on a fresh MainActivity, tap its unit and scale
 * strips, and read the effects on the Speed tab's views. The SpeedMeter's private maxValue and
 * currentAngle are read through reflection. Other tests cover the about list's rows, the banner
 * failure sent to analytics, SpeedFormatter's conversion per unit, and each scale title matching
 * the top step of its range.
 */
package com.obsavo.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavo.speedtest.activity.MainActivity;
import com.obsavo.speedtest.util.SpeedFormatter;
import com.obsavo.speedtest.view.SpeedMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Unit and scale, feedback, the banner, and the speed formatting rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private MainActivity activity;
    private View speed;
    private View setting;

    private void openSetting() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomTabBar)).setSelectedItemId(R.id.navigation_setting);
        shadowOf(Looper.getMainLooper()).idle();
        // Both fragments stay attached after switching tabs, so the Speed tab's views can be read
        // while Setting is shown.
        speed = activity.getSupportFragmentManager().findFragmentByTag("0").getView();
        setting = activity.getSupportFragmentManager().findFragmentByTag("2").getView();
    }

    private static void tap(View strip, int index) {
        // Aims at the centre of a slot in a three-tab strip: for index 2 on a 300 px strip, x =
        // 300*2.5/3 = 250. DOWN is sent first so the view sees a whole gesture; the strip acts on
        // UP.
        float x = strip.getWidth() * (index + 0.5f) / 3;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float meterMax() throws Exception {
        // Reflection ties the test to the private field names maxValue and currentAngle, so
        // renaming either one breaks it at run time.
        Field maxValue = SpeedMeter.class.getDeclaredField("maxValue");
        maxValue.setAccessible(true);
        return maxValue.getFloat(speed.findViewById(R.id.speedMeter));
    }

    @Test
    public void unitAndScaleTapsAreSavedAndReachTheSpeedTab() throws Exception {
        openSetting();
        assertEquals("Mbps", ((TextView) speed.findViewById(R.id.downloadUnit)).getText().toString());
        assertEquals(500f, meterMax(), 0f);

        tap(setting.findViewById(R.id.unitTab), 0);
        assertEquals(0, SpeedFormatter.getUnit(activity));
        assertEquals("kB/s", ((TextView) speed.findViewById(R.id.downloadUnit)).getText().toString());
        assertEquals("kB/s", ((TextView) speed.findViewById(R.id.uploadUnit)).getText().toString());
        // Unit 0 (kB/s) gives the meter a top of 10000 at the default range.
        assertEquals(10000f, meterMax(), 0f);

        tap(setting.findViewById(R.id.scaleTab), 2);
        // Changing the range keeps the unit: kB/s at range 2 tops out at 15000.
        assertEquals(2, SpeedFormatter.getRange(activity));
        assertEquals(15000f, meterMax(), 0f);

        // the top speed puts the needle at the arc's end
        SpeedMeter meter = speed.findViewById(R.id.speedMeter);
        meter.setCurrentValues(15000f);
        // Letting 100 ms of looper time pass is expected to finish the needle's movement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Field currentAngle = SpeedMeter.class.getDeclaredField("currentAngle");
        currentAngle.setAccessible(true);
        // 270 degrees is the full sweep the needle is expected to reach at the maximum value.
        assertEquals(270f, currentAngle.getFloat(meter), 0f);
    }

    @Test
    public void feedbackRowOpensTheFormOtherRowsDoNothing() {
        openSetting();
        ListView about = setting.findViewById(R.id.aboutList);
        // A click at position 1 is expected to start no activity; only position 0 opens the form.
        about.performItemClick(null, 1, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        about.performItemClick(null, 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://forms.example/feedback", intent.getDataString());
    }

    @Test
    public void bannerFailureGoesToAnalytics() {
        // The banner's load fails on a later looper pass; idling delivers onAdFailedToLoad, which
        // is expected to be logged as an analytics event.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.equals("event onBannerAdFailedToLoad")));
    }

    @Test
    public void formatterRulesPerUnit() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any unit is set, 0 still formats with two decimals.
        assertEquals("0.00", SpeedFormatter.formatSpeed(context, 0L));
        SpeedFormatter.setUnit(context, 0);
        assertEquals("2048", SpeedFormatter.formatSpeed(context, 2048L));
        assertEquals("kB/s", SpeedFormatter.getUnitLabel(context));
        SpeedFormatter.setUnit(context, 1);
        // Unit 1 gives 2048*8/1024 = 16 and unit 2 gives 2048/1024 = 2; unit 0 keeps the raw value
        // without decimals.
        assertEquals("16.00", SpeedFormatter.formatSpeed(context, 2048L));
        assertEquals(16f, SpeedFormatter.convertSpeed(context, 2048L), 0f);
        SpeedFormatter.setUnit(context, 2);
        assertEquals("2.00", SpeedFormatter.formatSpeed(context, 2048L));
        assertEquals("MB/s", SpeedFormatter.getUnitLabel(context));
        SpeedFormatter.setUnit(context, 7);
        // An out-of-range unit such as 7 converts to 0 but is still labelled Mbps.
        assertEquals("0.00", SpeedFormatter.formatSpeed(context, 2048L));
        assertEquals(0f, SpeedFormatter.convertSpeed(context, 2048L), 0f);
        assertEquals("Mbps", SpeedFormatter.getUnitLabel(context));
    }

    @Test
    public void scaleTitlesAreEachRangesTopStep() {
        Context context = RuntimeEnvironment.getApplication();
        int[] arrays = {R.array.speed_scale_entries_0, R.array.speed_scale_entries_1, R.array.speed_scale_entries_2};
        for (int unit = 0; unit < 3; unit++) {
            String[] titles = context.getResources().getStringArray(arrays[unit]);
            for (int range = 0; range < 3; range++) {
                // speedSteps is indexed by unit, then by range, and the last step of each list is
                // the top of that scale.
                List<Integer> steps = SpeedFormatter.speedSteps.get(unit).get(range);
                assertEquals(String.valueOf(steps.get(steps.size() - 1)), titles[range]);
            }
        }
    }
}
