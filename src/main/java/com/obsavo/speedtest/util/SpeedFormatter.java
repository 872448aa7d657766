/*
 * Stores the chosen speed unit and gauge range in the "speedtest" shared preferences, posts an
 * event on the default EventBus after each change, and converts raw speeds into the chosen unit.
 * Unit 0 keeps the raw value labelled kB/s, unit 1 multiplies by 8/1024 for Mbps, and unit 2
 * divides by 1024 for MB/s. Both settings default to 1 when nothing is stored yet.
 */
package com.obsavo.speedtest.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsavo.speedtest.model.ChangeSpeedRangeEvent;
import com.obsavo.speedtest.model.ChangeUnitEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

public class SpeedFormatter {
    /**
     * Three groups of three lists, each holding nine ascending marks that start at 0; the first
     * group reaches 15000, the second 1000 and the third 100.
     */
    public static List<List<List<Integer>>> speedSteps = Arrays.asList(
            Arrays.asList(
                    Arrays.asList(0, 100, 200, 300, 500, 1000, 2000, 3000, 5000),
                    Arrays.asList(0, 500, 1000, 1500, 2000, 3000, 5000, 8000, 10000),
                    Arrays.asList(0, 200, 500, 1000, 2000, 3000, 5000, 10000, 15000)
            ),
            Arrays.asList(
                    Arrays.asList(0, 5, 10, 15, 20, 30, 50, 75, 100),
                    Arrays.asList(0, 5, 10, 25, 50, 100, 150, 300, 500),
                    Arrays.asList(0, 5, 10, 50, 100, 250, 500, 750, 1000)
            ),
            Arrays.asList(
                    Arrays.asList(0, 1, 2, 3, 4, 5, 6, 8, 10),
                    Arrays.asList(0, 1, 2, 3, 5, 10, 15, 30, 50),
                    Arrays.asList(0, 1, 2, 5, 10, 25, 50, 75, 100)
            )
    );

    public static int getUnit(Context context) {
        SharedPreferences sp = context.getSharedPreferences("speedtest", Context.MODE_PRIVATE);
        return sp.getInt("unit", 1);
    }

    public static void setUnit(Context context, int unit) {
        SharedPreferences sp = context.getSharedPreferences("speedtest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("unit", unit);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value, so a subscriber calling getUnit on the event sees it.
        editor.apply();
        EventBus.getDefault().post(new ChangeUnitEvent());
    }

    public static int getRange(Context context) {
        SharedPreferences sp = context.getSharedPreferences("speedtest", Context.MODE_PRIVATE);
        return sp.getInt("range", 1);
    }

    public static void setRange(Context context, int range) {
        SharedPreferences sp = context.getSharedPreferences("speedtest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("range", range);
        editor.apply();
        EventBus.getDefault().post(new ChangeSpeedRangeEvent());
    }

    public static String formatSpeed(Context context, Long speed) {
        // Unboxing a null speed throws here; zero returns early without reading preferences.
        if (speed == 0) {
            return "0.00";
        }

        int unit = getUnit(context);

        switch (unit) {
            case 0:
                return String.format("%d", speed);

            case 1:
                // Example: 1536 becomes 1536 / 1024 * 8 = 12.00 Mbps.
                return String.format("%.2f", (float) (speed / 1024.0 * 8.0));
            case 2:
                return String.format("%.2f", (float) (speed / 1024.0));
        }

        // A stored unit outside 0 to 2 also yields "0.00".
        return "0.00";
    }

    public static float convertSpeed(Context context, Long speed) {
        if (speed == 0) {
            return 0;
        }

        int unit = getUnit(context);

        switch (unit) {
            case 0:
                return speed;

            case 1:
                return speed / 1024F * 8F;
            case 2:
                return speed / 1024F;
        }

        return 0;
    }

    public static String getUnitLabel(Context context) {
        int unit = getUnit(context);

        switch (unit) {
            case 0:
                return "kB/s";

            case 1:
                return "Mbps";

            case 2:
                return "MB/s";

        }

        // An unknown unit falls back to the Mbps label, while formatSpeed and convertSpeed give 0
        // for it.
        return "Mbps";
    }
}
