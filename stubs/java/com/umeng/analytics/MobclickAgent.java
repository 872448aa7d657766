/*
 * Stand-in for the Umeng analytics service (not rebuilt): the members the app calls, each writing
 * what it would report to the log under the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static class UMAnalyticsConfig {
        final String appKey;
        final String channel;
        final EScenarioType scenarioType;

        /**
         * context and catchUncaughtExceptions are ignored, so no crash reporting starts as it
         * would in Umeng's SDK when the flag is true.
         */
        public UMAnalyticsConfig(Context context, String appKey, String channel, EScenarioType scenarioType,
                                 boolean catchUncaughtExceptions) {
            this.appKey = appKey;
            this.channel = channel;
            this.scenarioType = scenarioType;
        }
    }

    /**
     * Only logs, whereas Umeng's agent begins reporting to its service here.
     */
    public static void startWithConfigure(UMAnalyticsConfig config) {
        Log.i(TAG, "start appkey=" + config.appKey + " channel=" + config.channel + " " + config.scenarioType);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        Log.i(TAG, "event " + eventId + " " + values);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        Log.i(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, "page end " + page);
    }
}
