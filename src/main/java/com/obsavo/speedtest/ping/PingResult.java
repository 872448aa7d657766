/*
 * Holds the outcome of pinging one address: reachability, time taken, raw output, a result string
 * and an error message. hasError is true only when error is non-null and non-empty.
 */
package com.obsavo.speedtest.ping;

import android.text.TextUtils;

import java.net.InetAddress;

public class PingResult {
    public final InetAddress address;
    public boolean reachable;
    /**
     * Ping.ping fills this from a thrown exception's localized message, which can itself be null
     * and then leaves hasError false.
     */
    public String error = null;
    public float timeTaken;
    public String fullString;
    public String result;

    public PingResult(InetAddress ia) {
        this.address = ia;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "ia=" + address +
                ", isReachable=" + reachable +
                ", error='" + error + '\'' +
                ", timeTaken=" + timeTaken +
                ", fullString='" + fullString + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
