/*
 * Sets up the application at process start: after the Sugar ORM base setup, it registers a
 * receiver for connectivity-change broadcasts and starts Umeng analytics with the app key and
 * channel read from the manifest meta-data. If the package info cannot be found or the meta-data
 * bundle is null, the error is logged rather than thrown, so startup continues without analytics.
 */
package com.obsavo.speedtest;

import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.orm.SugarApp;
import com.umeng.analytics.MobclickAgent;

public class App extends SugarApp {
    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String appkey = bundle.getString("UMENG_APPKEY");
            String channel = bundle.getString("UMENG_CHANNEL");
            MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(this,
                    appkey, channel, MobclickAgent.EScenarioType.E_UM_NORMAL, true);
            MobclickAgent.startWithConfigure(config);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("App", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            // A null metaData bundle makes bundle.getString throw, and this catch turns that into
            // a log line.
            Log.e("App", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }
}
