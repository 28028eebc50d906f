/*
 * Measures latency and packet loss to a fixed list of hosts by running the system ping tool in a
 * shell and parsing its text summary. measurePing() builds one shell line that pings every host.
 * runShellCommand() runs it and flattens the output so each statistics block starts a new line.
 * measurePing() then cuts out those blocks and takes the average round trip and the loss
 * percentage from each.
 */
package com.velvovia.vpn.diagnose;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingDiagnoser {

    private static final String[] pingHosts = new String[]{
            "alog.umeng.com",
            "alog.umeng.co",
            "oc.umeng.com",
    };

    /**
     * For example, 4, 3 and a host give "ping -c 4 -w 3 host": four echo requests with a
     * three-second deadline.
     */
    private String buildPingCommand(int count, int timeoutSeconds, String domain) {
        return "ping -c " + count + " -w " + timeoutSeconds + " " + domain;
    }

    public List<PingResult> measurePing() {
        List<PingResult> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Commands are joined with " & ", so every ping except the last runs in the background and
        // the pings overlap.
        for (String host : pingHosts) {
            String cmd = buildPingCommand(4, 3, host);
            sb.append(cmd);
            sb.append(" & ");
        }
        // Removes the trailing "& ", which leaves a space after the last command.
        sb.delete(sb.length() - 2, sb.length());
        String result = runShellCommand(sb.toString());
        if (!TextUtils.isEmpty(result)) {
            // Without DOTALL, '.' stops at the newline inserted before each "---" line, so each
            // match is one host's summary block.
            Pattern head = Pattern.compile("---.* ping statistics ---.* ");
            Pattern pRtt = Pattern.compile("[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]* [a-z]*");
            Pattern pPkt = Pattern.compile("[0-9]*% packet loss");
            Matcher matcher = head.matcher(result);
            while (matcher.find()) {
                PingResult ping = new PingResult();
                String group = matcher.group();
                // Overlapping pings can finish in any order, so the host is found by name; when no
                // name matches, domain is not assigned.
                for (String host : pingHosts) {
                    if (group.contains(host)) {
                        ping.domain = host;
                        break;
                    }
                }
                Matcher mRtt = pRtt.matcher(group);
                while (mRtt.find()) {
                    String rtt = mRtt.group();
                    // In "12.1/15.3/20.0/3.2 ms" the second field, 15.3, is the average; a later
                    // match in the same block would overwrite it.
                    String[] fields = rtt.split("/");
                    if (fields.length >= 2) {
                        ping.latency = fields[1];
                    }
                }

                Matcher mPkt = pPkt.matcher(group);
                while (mPkt.find()) {
                    String packetLoss = mPkt.group();
                    int index = packetLoss.indexOf("packet");
                    // From "25% packet loss" this keeps "25%".
                    ping.packetLoss = packetLoss.substring(0, index).trim();
                }
                // A block without round-trip or loss text is still added, with those fields left
                // unassigned.
                list.add(ping);
            }
        }
        return list;
    }

    // Runs the command in a shell (up to three attempts) and joins its output;
    // every statistics block starts on a new line.
    private String runShellCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        // Only starting the shell and writing the command are retried, with 100 ms between
        // attempts; a failed read is not retried.
        int tryCount = 3;
        while (tryCount-- > 0) {
            try {
                process = Runtime.getRuntime().exec("sh");
                os = new DataOutputStream(process.getOutputStream());
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
                // Sending exit lets the shell end, so the read loop below stops once the command
                // output is done.
                os.writeBytes("exit\n");
                os.flush();
                break;
            } catch (Exception e) {
                SystemClock.sleep(100);
            }
        }

        if (process != null) {
            StringBuilder resultBuffer = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("---")) {
                        resultBuffer.append("\n");
                    }

                    resultBuffer.append(line).append(" ");
                }

                return resultBuffer.toString();
            } catch (Exception ignored) {

            } finally {
                // The streams are closed and the process destroyed even after the successful
                // return above.
                try {
                    if (br != null) {
                        br.close();
                    }

                    if (os != null) {
                        os.close();
                    }
                } catch (Exception ignored) {
                }

                process.destroy();
            }
        }
        // Null when no shell could be started or reading failed; measurePing() then returns an
        // empty list.
        return null;
    }
}
