/*
 * Robolectric tests that save TestRecord rows directly, launch MainActivity, switch the bottom bar
 * to History and read the list in the fragment tagged "1". The first test checks order,
 * per-network icons and the formatting of stored speeds. The second starts empty, then drives
 * reloads by posting ReloadHistoryEvent and by changing the unit through SpeedFormatter. In the
 * first test the records are saved before openHistory, so the list is built from them when the
 * fragment is created.
 */
package com.obsavo.speedtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavo.speedtest.activity.MainActivity;
import com.obsavo.speedtest.model.ReloadHistoryEvent;
import com.obsavo.speedtest.model.TestRecord;
import com.obsavo.speedtest.util.SpeedFormatter;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

/** The History tab lists the saved tests. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private MainActivity activity;
    private View history;

    private static void save(String network, String networkName, String date, long ping, long download, long upload)
            throws Exception {
        TestRecord record = new TestRecord();
        // The same pattern is what the rows are expected to show, so a date should round-trip
        // unchanged.
        record.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        record.network = network;
        record.networkName = networkName;
        record.ping = ping;
        record.download = download;
        record.upload = upload;
        record.save();
    }

    private ListView openHistory() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomTabBar)).setSelectedItemId(R.id.navigation_history);
        // Idling the main looper lets the pending fragment transaction commit before the fragment
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        history = activity.getSupportFragmentManager().findFragmentByTag("1").getView();
        return history.findViewById(R.id.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Compares the drawable resource the icon was created from, read through the Robolectric
        // shadow, since the drawables themselves cannot be compared by value.
        return shadowOf(((ImageView) row.findViewById(R.id.networkType)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsSavedTestsNewestFirstWithIconsAndUnits() throws Exception {
        save("mobile", "Cellular", "2026-03-01 08:00:00", 40, 1024, 512);
        // The quotes in the name are expected to reach the row unchanged.
        save("wifi", "\"home\"", "2026-03-02 09:30:15", 12, 2048, 1024);
        save("unknown", "", "2026-02-27 23:59:59", 0, 0, 0);
        ListView list = openHistory();

        assertEquals(3, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.ic_wifi_inner, icon(newest));
        assertEquals("\"home\"", text(newest, R.id.networkName));
        assertEquals("2026-03-02 09:30:15", text(newest, R.id.date));
        assertEquals("12", text(newest, R.id.ping));
        // Worked example at the default Mbps unit: 2048 stored becomes 2048*8/1024 = 16.00, and
        // 1024 becomes 8.00.
        assertEquals("16.00", text(newest, R.id.download));
        assertEquals("8.00", text(newest, R.id.upload));
        assertEquals("Mbps", text(history, R.id.downloadUnit));

        View middle = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.ic_mobile, icon(middle));
        assertEquals("2026-03-01 08:00:00", text(middle, R.id.date));
        // An unknown network type with an empty name and zero speeds still gets a row, showing the
        // question icon.
        assertEquals(R.drawable.ic_question, icon(list.getAdapter().getView(2, null, list)));
        assertEquals(View.INVISIBLE, history.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void emptyViewAndReloadsOnNewTestAndUnitChange() throws Exception {
        ListView list = openHistory();
        assertEquals(View.VISIBLE, history.findViewById(R.id.emptyView).getVisibility());

        save("wifi", "\"office\"", "2026-03-02 09:30:15", 12, 2048, 1024);
        EventBus.getDefault().post(new ReloadHistoryEvent());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.emptyView).getVisibility());

        // setUnit alone is expected to refresh both the unit labels and the rows; no
        // ReloadHistoryEvent is posted here. At unit 2, 2048/1024 gives 2.00.
        SpeedFormatter.setUnit(activity, 2);
        assertEquals("MB/s", text(history, R.id.uploadUnit));
        assertEquals("2.00", text(list.getAdapter().getView(0, null, list), R.id.download));
    }
}
