/*
 * Resolves a host name once and then pings the resolved address through Ping.ping, with a
 * chainable attempt count. forHost does the name lookup and throws UnknownHostException if it
 * fails, so every built Pinger has an address before ping is called.
 */
package com.obsavo.speedtest.ping;

import android.support.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Pinger {
    private InetAddress address;
    /**
     * Passed to Ping.ping as the attempt count unless setTimes changes it; setTimes accepts zero
     * but rejects negatives.
     */
    private int times = 1000;
    private int timeout = 0;
    private int ttl = 1;
    private boolean running = false;

    private Pinger() {
    }

    public static Pinger forHost(@NonNull String host) throws UnknownHostException {
        Pinger p = new Pinger();
        p.setAddress(InetAddress.getByName(host));
        return p;
    }

    public Pinger setTimes(int times) {
        if (times < 0) {
            throw new IllegalArgumentException("Times cannot be less than 0");
        }
        this.times = times;
        return this;
    }

    private void setAddress(InetAddress host) {
        this.address = host;
    }

    /**
     * If pinging fails, this does NOT throw, and instead returns a PingResult with error.
     */
    public PingResult ping() {
        running = false;
        return Ping.ping(address, times);
    }
}
