/*
 * Feeds captured ping output straight to PingCommand.parse, so no process or network is used. Each
 * case pairs the text with the exit code ping would give for it.
 */
package com.obsavo.speedtest.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

/** Reading ping's output: an answer, a lost probe, an unknown host. */
@RunWith(RobolectricTestRunner.class)
public class PingCommandTest {
    private final InetAddress address = InetAddress.getLoopbackAddress();

    @Test
    public void answeredProbeGivesRoundTripTime() {
        PingResult result = PingCommand.parse(address, "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n"
                + "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=12.6 ms\n\n"
                + "--- 127.0.0.1 ping statistics ---\n"
                + "1 packets transmitted, 1 received, 0% packet loss, time 0ms\n", 0);
        assertTrue(result.reachable);
        assertFalse(result.hasError());
        assertEquals(12.6f, result.timeTaken, 0.001f);
        // Only the reply line is kept as the result, trimmed, without the header or the
        // statistics.
        assertEquals("64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=12.6 ms", result.result);
    }

    @Test
    public void lostProbeAndUnknownHostAreErrors() {
        PingResult lost = PingCommand.parse(address, "PING 10.1.1.1 (10.1.1.1) 56(84) bytes of data.\n\n"
                + "--- 10.1.1.1 ping statistics ---\n"
                + "2 packets transmitted, 0 received, 100% packet loss, time 1010ms\n", 1);
        assertFalse(lost.reachable);
        assertEquals("packet loss", lost.error);

        // Exit code 2 with "Name or service not known" passes the loss check and ends as unknown
        // host.
        PingResult unknown = PingCommand.parse(address, "ping: nowhere.example: Name or service not known\n", 2);
        assertFalse(unknown.reachable);
        assertEquals("unknown host", unknown.error);
    }
}
