package com.obsavo.speedtest.ping;

import java.io.IOException;
import java.net.InetAddress;

public class Ping {

    /**
     * Pings the address and returns the result; any failure is reported
     * in the result's error instead of being thrown
     *
     * @return {@link PingResult} result of the ping
     */
    public static PingResult ping(InetAddress address, int attempts) {
        PingResult pingResult;
        // Any exception, checked or runtime, becomes an unreachable result rather than
        // propagating.
        try {
            pingResult = execute(address, attempts);
        } catch (Exception e) {
            pingResult = new PingResult(address);
            pingResult.reachable = false;
            // This message can be null, leaving hasError() false, so callers should also check
            // reachable.
            pingResult.error = e.getLocalizedMessage();
        }
        return pingResult;
    }

    /**
     * Executes the ping
     *
     * @param ia - {@link InetAddress} to ip that will be pinged
     * @return {@link PingResult} result of executing ping using params
     */
    public static PingResult execute(InetAddress ia, int attempts) throws IOException, InterruptedException {
        return PingCommand.run(ia, attempts);
    }
}
