/*
 * End-to-end tests of a speed run. Each test can start a local server process through TestHost,
 * optionally with arguments, then launches MainActivity, clicks Start and polls with runUntil
 * until history, a toast or the shown values change. Results are checked against the saved
 * TestRecord, the server's logged request lines, and the toasts for a missing server, no usable
 * bucket and lost connectivity. stopServer ends any server process after each test.
 */
package com.obsavo.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavo.speedtest.R;
import com.obsavo.speedtest.activity.MainActivity;
import com.obsavo.speedtest.model.TestRecord;
import com.obsavo.speedtest.util.SpeedFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Speed tab's test against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private final TestHost host = new TestHost();
    private MainActivity activity;

    @After
    public void stopServer() throws InterruptedException {
        host.stopServer();
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void start() {
        activity.findViewById(R.id.startButton).performClick();
    }

    @Test
    public void wholeRunSavesTheShownResultAndReloadsHistory() throws Exception {
        host.startServer();
        launch();
        BottomNavigationView bar = activity.findViewById(R.id.bottomTabBar);
        // Visiting History first creates its fragment, so its list exists and can be watched when
        // the run saves a record.
        bar.setSelectedItemId(R.id.navigation_history);
        bar.setSelectedItemId(R.id.navigation_test);
        shadowOf(Looper.getMainLooper()).idle();
        ListView historyList = activity.findViewById(R.id.listView);

        start();
        // Waits until the history list shows one row, which marks the end of the run for this
        // test.
        TestHost.runUntil(() -> historyList.getAdapter().getCount() == 1);

        List<TestRecord> records = TestRecord.listAll(TestRecord.class);
        assertEquals(1, records.size());
        TestRecord record = records.get(0);
        // The values shown on the Speed tab must equal what was saved, formatted with the same
        // SpeedFormatter.
        assertEquals(String.valueOf(record.ping), text(R.id.tvPingValue));
        assertTrue(record.download > 0 && record.upload > 0);
        assertEquals(SpeedFormatter.formatSpeed(activity, record.download), text(R.id.tvDownloadValue));
        assertEquals(SpeedFormatter.formatSpeed(activity, record.upload), text(R.id.tvUploadValue));
        // The run is expected to record Robolectric's default active network, which is mobile.
        assertEquals("mobile", record.network);
        assertEquals(activity.getString(R.string.cellular), record.networkName);
        // the fastest bucket took the uploads; the one that answered late and the one that failed did not
        TestHost.runUntil(() -> host.serverLines.contains("PUT speedtest-near.oss-cn-hangzhou.aliyuncs.com/speedtest_upload_0 5242880")
                && host.serverLines.contains("PUT speedtest-near.oss-cn-hangzhou.aliyuncs.com/speedtest_upload_1 5242880"));
        // Alpha back at 1 shows the Start button is active again after the run.
        assertEquals(1f, activity.findViewById(R.id.startButton).getAlpha(), 0f);
    }

    @Test
    public void serverDownShowsServerErrorAndStartWorksAgain() {
        // startServer is not called here, so nothing answers and the run ends with the server
        // error toast.
        launch();
        start();
        TestHost.runUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals("--", text(R.id.tvDownloadValue));

        // A second Start after the failure must run again and fail again, which gives a second
        // toast.
        start();
        TestHost.runUntil(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void noAnsweringBucketShowsNetworkError() throws Exception {
        host.startServer("80", "3000", "empty");
        launch();
        start();
        TestHost.runUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // a bucket whose HEAD fails is never the best one
        host.stopServer();
        host.startServer("80", "3000", "down");
        start();
        TestHost.runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityLostDuringRunShowsNetworkError() throws Exception {
        host.startServer();
        launch();
        start();
        TestHost.runUntil(() -> !text(R.id.tvDownloadValue).equals("--"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending the connectivity broadcast is expected to reach
        // NetworkStateReceiver, and the run then stops partway with the network error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.runUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // After the stop, ping and upload are reset to the placeholder.
        assertEquals("--", text(R.id.tvPingValue));
        assertEquals("--", text(R.id.tvUploadValue));
    }
}
