/*
 * Collects network facts for probes: the addresses of the first active local interface, the public
 * address and port an echo service sees when reached over IPv4 only or IPv6 only, and ping
 * statistics parsed from the system ping command. resolve picks an address of one family and is
 * shared with PingTester and WebsiteTester; execPing runs ping and is reused by PingUtil for
 * per-hop probes. Failures come back as null after a printed stack trace, except in resolve, which
 * stays silent.
 */
package com.meltara.basis.util;

import android.text.TextUtils;

import com.meltara.basis.http.HttpUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IP 工具：本机地址、公网地址查询和 ping
 */
public class IpUtil {

    private static final String IPV4_ECHO_URL = "http://ipv4.tac.example:8080/ip";
    private static final String IPV6_ECHO_URL = "http://ipv6.tac.example:8080/ip";
    /**
     * Used as both connect and read timeout, in milliseconds.
     */
    private static final int ECHO_TIMEOUT = 3000;

    /**
     * Matches the ping summary, e.g. "3 packets transmitted" gives 3.
     */
    private static final Pattern TRANSMITTED = Pattern.compile("(\\d+) packets transmitted");
    /**
     * e.g. "33.3% packet loss" gives 33.3.
     */
    private static final Pattern LOSS = Pattern.compile("([\\d.]+)% packet loss");
    /**
     * Matches the min/avg/max/mdev summary; from "= 10.1/12.3/15.0/1.8 ms" group 1 is the average
     * 12.3 and group 2 the mdev 1.8, while min and max are skipped.
     */
    private static final Pattern RTT = Pattern.compile("= [\\d.]+/([\\d.]+)/[\\d.]+/([\\d.]+) ms");

    public static class LocalIpInfoData {
        private String ipv4;
        private String ipv6;
        private String iface;

        public String getIpv4() {
            return ipv4;
        }

        public void setIpv4(String ipv4) {
            this.ipv4 = ipv4;
        }

        public String getIpv6() {
            return ipv6;
        }

        public void setIpv6(String ipv6) {
            this.ipv6 = ipv6;
        }

        public String getIface() {
            return iface;
        }

        public void setIface(String iface) {
            this.iface = iface;
        }
    }

    /** 地址回显服务看到的本机公网地址和端口，time 为查询耗时（毫秒） */
    public static class IpIpData {
        private String ip;
        private int port;
        private long time;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    /** ping 统计：平均时延、丢包率（%）、抖动（毫秒）和发送的探测包数 */
    public static class PingData {
        private double avg;
        private double lossRate;
        private double mdev;
        private int total;

        public double getAvg() {
            return avg;
        }

        public void setAvg(double avg) {
            this.avg = avg;
        }

        public double getLossRate() {
            return lossRate;
        }

        public void setLossRate(double lossRate) {
            this.lossRate = lossRate;
        }

        public double getMdev() {
            return mdev;
        }

        public void setMdev(double mdev) {
            this.mdev = mdev;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    /** 第一个已启用的非回环网卡的地址，没有时为 null */
    public static LocalIpInfoData getLocalIpInfo() {
        try {
            // Returns after the first interface that is up and not loopback, in the order the
            // system lists them, even if it has no usable address, in which case ipv4 and ipv6
            // stay null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                LocalIpInfoData data = new LocalIpInfoData();
                data.setIface(ni.getName());
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // Keeps only the first IPv4 and the first non-link-local IPv6 address; a scope
                    // suffix such as %wlan0 is cut from the IPv6 text.
                    if (addr instanceof Inet4Address && data.getIpv4() == null) {
                        data.setIpv4(addr.getHostAddress());
                    } else if (addr instanceof Inet6Address && !addr.isLinkLocalAddress() && data.getIpv6() == null) {
                        data.setIpv6(addr.getHostAddress().split("%")[0]);
                    }
                }
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no interface qualifies or enumeration throws.
        return null;
    }

    public static IpIpData getIpv4() {
        return getIp(IPV4_ECHO_URL, ECHO_TIMEOUT, Inet4Address.class);
    }

    public static IpIpData getIpv6() {
        return getIpv6(null, ECHO_TIMEOUT);
    }

    /**
     * @param url 回显服务地址，null 时用默认地址
     */
    public static IpIpData getIpv6(String url, int timeout) {
        return getIp(url == null ? IPV6_ECHO_URL : url, timeout, Inet6Address.class);
    }

    /** 只经由 family 的地址查询回显服务，失败时为 null */
    private static IpIpData getIp(String url, int timeout, Class<? extends InetAddress> family) {
        try {
            long start = System.currentTimeMillis();
            URL u = new URL(url);
            // Resolving first and then connecting to the literal address forces the request onto
            // the chosen family even when the host has both kinds of address.
            InetAddress addr = resolve(u.getHost(), family);
            if (addr == null) return null;
            // An IPv6 literal must be wrapped in brackets to be a valid URL host.
            String host = addr instanceof Inet6Address ? "[" + addr.getHostAddress() + "]" : addr.getHostAddress();
            // Keeps protocol, port and path of the given URL; a port of -1 means the protocol
            // default.
            HttpURLConnection conn = (HttpURLConnection) new URL(u.getProtocol(), host, u.getPort(), u.getFile()).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // Any status other than 200 counts as failure; the reply must be JSON with an ip
            // string and an integer port, otherwise the JSONException reaches the catch and gives
            // null.
            if (conn.getResponseCode() != 200) return null;
            JSONObject json = new JSONObject(HttpUtil.read(conn.getInputStream()));
            IpIpData data = new IpIpData();
            data.setIp(json.getString("ip"));
            data.setPort(json.getInt("port"));
            // time spans DNS resolution, connection and reading, measured from before the URL was
            // parsed.
            data.setTime(System.currentTimeMillis() - start);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 域名的第一个 family 地址，域名为空、解析失败或没有该族地址时为 null */
    public static InetAddress resolve(String host, Class<? extends InetAddress> family) {
        if (TextUtils.isEmpty(host)) return null;
        try {
            // Resolver order decides which address wins; lookup failures are swallowed and give
            // null.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                if (family.isInstance(addr)) return addr;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * ping，统计取自 ping 命令的汇总行
     *
     * @param interval 发包间隔（毫秒）
     * @param timeout  等待应答（秒）
     * @return ping 无法运行时为 null；没有汇总行时 total 为 0
     */
    public static PingData ping(String ip, boolean ipv6, int times, int size, int interval, int timeout) {
        // interval is turned into seconds for -i, e.g. 1000 gives "1.0" and 200 gives "0.2";
        // timeout is passed to -W unchanged, in seconds.
        List<String> lines = execPing(ipv6, "-c", "" + times, "-s", "" + size, "-i", "" + interval / 1000.0, "-W", "" + timeout, ip);
        if (lines == null) return null;
        PingData data = new PingData();
        // Every line is tried against all three patterns, so the summary lines may come in any
        // order; fields with no matching line stay 0.
        for (String line : lines) {
            Matcher m = TRANSMITTED.matcher(line);
            if (m.find()) data.setTotal(Integer.parseInt(m.group(1)));
            m = LOSS.matcher(line);
            if (m.find()) data.setLossRate(Double.parseDouble(m.group(1)));
            m = RTT.matcher(line);
            if (m.find()) {
                data.setAvg(Double.parseDouble(m.group(1)));
                data.setMdev(Double.parseDouble(m.group(2)));
            }
        }
        return data;
    }

    /** 运行 ping 命令（-n，IPv6 加 -6），返回全部输出行，无法运行时为 null */
    static List<String> execPing(boolean ipv6, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add("ping");
        // -n skips reverse lookups, so reply lines show bare addresses and no time is spent on
        // DNS.
        cmd.add("-n");
        if (ipv6) cmd.add("-6");
        Collections.addAll(cmd, args);
        try {
            // stderr is merged so error messages also come back as lines.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            List<String> lines = new ArrayList<>();
            // All output is read before waitFor, so the process cannot stall on a full pipe; the
            // exit code is ignored, so a ping that fails still returns its lines.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) lines.add(line);
            }
            process.waitFor();
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
