/*
 * Builds a hop list by running one single-packet ping per probe with a growing TTL and reading who
 * answered from each ping's output. Each hop records the first responder, how many of its probes
 * got any reply and their mean delay; the loop ends at maxTtl or after the TTL whose probe got an
 * echo reply from the target.
 */
package com.meltara.basis.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用 ping 逐跳探测路由（traceroute）
 */
public class PingUtil {

    /** "From 10.0.0.1 icmp_seq=1 Time to live exceeded" 或 "64 bytes from ::1: icmp_seq=1 ... time=0.05 ms" */
    private static final Pattern FROM = Pattern.compile("[Ff]rom (\\S+?):?\\s");
    /**
     * Only echo replies carry time=, e.g. "time=0.05 ms" gives 0.05.
     */
    private static final Pattern TIME = Pattern.compile("time=([\\d.]+) ms");

    public static class TracerouteData {
        private List<TracerouteTtlData> list;

        public List<TracerouteTtlData> getList() {
            return list;
        }

        public void setList(List<TracerouteTtlData> list) {
            this.list = list;
        }

        /** 一跳：应答地址（无应答时为空）、应答数/探测数、平均时延（毫秒） */
        public static class TracerouteTtlData {
            private String fromIp = "";
            private double time;
            private int suc;
            private int total;

            public String getFromIp() {
                return fromIp;
            }

            public void setFromIp(String fromIp) {
                this.fromIp = fromIp;
            }

            public double getTime() {
                return time;
            }

            public void setTime(double time) {
                this.time = time;
            }

            public int getSuc() {
                return suc;
            }

            public void setSuc(int suc) {
                this.suc = suc;
            }

            public int getTotal() {
                return total;
            }

            public void setTotal(int total) {
                this.total = total;
            }
        }
    }

    /**
     * 每个 TTL 发 times 个限跳 ping，到达目标（回显应答）即停止
     *
     * @param timeout 每个探测等待应答（秒）
     */
    public static TracerouteData traceroute(String ip, boolean ipv6, int maxTtl, int times, int size, int timeout) {
        TracerouteData data = new TracerouteData();
        List<TracerouteData.TracerouteTtlData> list = new ArrayList<>();
        data.setList(list);
        boolean reached = false;
        for (int ttl = 1; ttl <= maxTtl && !reached; ttl++) {
            TracerouteData.TracerouteTtlData hop = new TracerouteData.TracerouteTtlData();
            hop.setTotal(times);
            double sum = 0;
            for (int i = 0; i < times; i++) {
                long start = System.nanoTime();
                // -t sets the probe's TTL; each probe is a separate ping process, so probes run
                // one after another.
                List<String> lines = IpUtil.execPing(ipv6, "-c", "1", "-t", "" + ttl, "-s", "" + size, "-W", "" + timeout, ip);
                // 路由器的超时应答没有 time=，以探测耗时计
                double elapsed = (System.nanoTime() - start) / 1e6;
                // A null result is read as no output, so the probe counts as unanswered.
                for (String line : lines == null ? new ArrayList<String>() : lines) {
                    // Group 1 of FROM is the responder; the lazy match drops a trailing colon, so
                    // "from ::1: icmp_seq" gives ::1, and only the first such line counts, so a
                    // probe adds at most one success.
                    Matcher m = FROM.matcher(line);
                    if (!m.find()) continue;
                    if (hop.getFromIp().isEmpty()) hop.setFromIp(m.group(1));
                    Matcher t = TIME.matcher(line);
                    sum += t.find() ? Double.parseDouble(t.group(1)) : elapsed;
                    hop.setSuc(hop.getSuc() + 1);
                    // Only an echo reply line contains "bytes from"; it ends the outer loop once
                    // this TTL's remaining probes are done, while time-exceeded lines do not.
                    reached |= line.contains("bytes from");
                    break;
                }
            }
            // Averages over replies only: with times 3 and replies of 10.0 and 12.0 ms, suc is 2
            // and time 11.0; a silent hop keeps time 0 and an empty fromIp.
            hop.setTime(hop.getSuc() > 0 ? NumberUtil.roundNum(sum / hop.getSuc(), 3) : 0);
            list.add(hop);
        }
        return data;
    }
}
