/*
 * Runs ping for one address, collects its merged output and exit code, and lets parse turn them
 * into a PingResult. Success needs both exit code 0 and a time= match. Otherwise the text is
 * searched for packet loss, then for an unknown host, and the exit code is the fallback error.
 * parse needs no process, so captured output can be fed to it directly.
 */
package com.obsavo.speedtest.ping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the system's ping: one probe, repeated until it is answered or the deadline of attempts
 * seconds passes.
 */
public class PingCommand {

    private static final Pattern TIME = Pattern.compile("time=([0-9.]+) ?ms");

    public static PingResult run(InetAddress address, int attempts) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ping", "-c", "1", "-w", String.valueOf(attempts),
                address.getHostAddress()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[1024];
            // The output is read to its end before waitFor, so ping cannot block on a full pipe
            // while this thread waits for it to exit.
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
        return parse(address, output.toString("UTF-8"), process.waitFor());
    }

    /**
     * Reads ping's output: the reply line gives the round-trip time; otherwise error says why.
     */
    static PingResult parse(InetAddress address, String output, int exitCode) {
        PingResult pingResult = new PingResult(address);
        pingResult.fullString = output;
        Matcher matcher = TIME.matcher(output);
        if (exitCode == 0 && matcher.find()) {
            pingResult.reachable = true;
            pingResult.timeTaken = Float.parseFloat(matcher.group(1));
            // Cuts out the whole reply line around the match. lastIndexOf gives -1 when the match
            // is on the first line, so the +1 starts at 0. When there is no trailing newline,
            // indexOf gives -1 and the cut ends at the text's end.
            int start = output.lastIndexOf('\n', matcher.start()) + 1;
            int end = output.indexOf('\n', matcher.end());
            pingResult.result = output.substring(start, end < 0 ? output.length() : end).trim();
        } else if (output.contains("100% packet loss")) {
            pingResult.error = "packet loss";
        } else if (output.toLowerCase().contains("unknown host")
                || output.contains("Name or service not known")) {
            pingResult.error = "unknown host";
        } else {
            pingResult.error = "ping exited with code " + exitCode;
        }
        return pingResult;
    }
}
