/*
 * Posts a new NetworkStateChangeEvent, built with no arguments, on the default EventBus for every
 * broadcast it gets, without reading the intent's action or extras.
 */
package com.obsavo.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsavo.speedtest.model.NetworkStateChangeEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns each connectivity broadcast into a NetworkStateChangeEvent; App registers it at start.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NetworkStateChangeEvent());
    }
}
