/*
 * Measures one page load per address family: WebsiteTask resolves the URL host to an IPv4 address
 * for target and an IPv6 address for target6, then writes an HTTP/1.0 GET by hand over a socket to
 * that address, so each family is measured on its own. It timestamps DNS, TCP connect, first
 * response byte and end of stream, and stores the results in HttpResult. WebsiteResult echoes the
 * tactic and the address used; a null HttpResult means that family was skipped or failed.
 */
package com.meltara.sqmp.function.website;

import android.text.TextUtils;

import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.NumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

/**
 * 网站拨测：对 target（IPv4）和 target6（IPv6）各加载一次页面
 */
public class WebsiteTester {

    /**
     * Milliseconds, applied to the connect and to each socket read, so a download fails only after
     * 5 s with no data, not after 5 s in total.
     */
    private static final int TIMEOUT = 5000;

    public static class WebsiteTactic {
        private String target;
        private String target6;
        private String busiType;
        private String type;
        private String netIndustry;

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getTarget6() {
            return target6;
        }

        public void setTarget6(String target6) {
            this.target6 = target6;
        }

        public String getBusiType() {
            return busiType;
        }

        public void setBusiType(String busiType) {
            this.busiType = busiType;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getNetIndustry() {
            return netIndustry;
        }

        public void setNetIndustry(String netIndustry) {
            this.netIndustry = netIndustry;
        }
    }

    public static class WebsiteResult {
        private String busiType;
        private String target;
        private String target6;
        private String ip;
        private String ip6;
        private HttpResult http;
        private HttpResult http6;

        public String getBusiType() {
            return busiType;
        }

        public void setBusiType(String busiType) {
            this.busiType = busiType;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getTarget6() {
            return target6;
        }

        public void setTarget6(String target6) {
            this.target6 = target6;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getIp6() {
            return ip6;
        }

        public void setIp6(String ip6) {
            this.ip6 = ip6;
        }

        public HttpResult getHttp() {
            return http;
        }

        public void setHttp(HttpResult http) {
            this.http = http;
        }

        public HttpResult getHttp6() {
            return http6;
        }

        public void setHttp6(HttpResult http6) {
            this.http6 = http6;
        }
    }

    /** 一次页面加载：时延为毫秒，页面大小为字节，速率为 KB/s */
    public static class HttpResult {
        private String realIp;
        /**
         * dnsDelay, tcpDelay and firstPackageDelay are consecutive spans: resolve, connect, then
         * from connection to first byte.
         */
        private double dnsDelay;
        private double tcpDelay;
        private double firstPackageDelay;
        private int httpCode;
        /**
         * Bytes of body after the header block, headers not counted.
         */
        private long basePageSize;
        /**
         * From before DNS to end of stream, so it includes every other delay.
         */
        private double basePageTime;
        private double basePageRate;

        public String getRealIp() {
            return realIp;
        }

        public void setRealIp(String realIp) {
            this.realIp = realIp;
        }

        public double getDnsDelay() {
            return dnsDelay;
        }

        public void setDnsDelay(double dnsDelay) {
            this.dnsDelay = dnsDelay;
        }

        public double getTcpDelay() {
            return tcpDelay;
        }

        public void setTcpDelay(double tcpDelay) {
            this.tcpDelay = tcpDelay;
        }

        public double getFirstPackageDelay() {
            return firstPackageDelay;
        }

        public void setFirstPackageDelay(double firstPackageDelay) {
            this.firstPackageDelay = firstPackageDelay;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public void setHttpCode(int httpCode) {
            this.httpCode = httpCode;
        }

        public long getBasePageSize() {
            return basePageSize;
        }

        public void setBasePageSize(long basePageSize) {
            this.basePageSize = basePageSize;
        }

        public double getBasePageTime() {
            return basePageTime;
        }

        public void setBasePageTime(double basePageTime) {
            this.basePageTime = basePageTime;
        }

        public double getBasePageRate() {
            return basePageRate;
        }

        public void setBasePageRate(double basePageRate) {
            this.basePageRate = basePageRate;
        }
    }

    public static class WebsiteTask implements Callable<WebsiteResult> {

        private WebsiteTactic tactic;

        public WebsiteTask(WebsiteTactic tactic) {
            this.tactic = tactic;
        }

        @Override
        public WebsiteResult call() {
            WebsiteResult result = new WebsiteResult();
            result.setBusiType(tactic.getBusiType());
            result.setTarget(tactic.getTarget());
            result.setTarget6(tactic.getTarget6());
            // IPv4 loads first, then IPv6, on the calling thread; one failing does not stop the
            // other.
            result.setHttp(load(tactic.getTarget(), Inet4Address.class));
            result.setHttp6(load(tactic.getTarget6(), Inet6Address.class));
            // ip and ip6 are taken from the loads, so they stay null when that family was skipped
            // or failed.
            if (result.getHttp() != null) result.setIp(result.getHttp().getRealIp());
            if (result.getHttp6() != null) result.setIp6(result.getHttp6().getRealIp());
            return result;
        }

        /** 只经由 family 的地址加载页面，目标为空或无法访问时为 null */
        private static HttpResult load(String target, Class<? extends InetAddress> family) {
            if (TextUtils.isEmpty(target)) return null;
            try {
                URL url = new URL(target);
                // URL gives -1 when no port is written, so the scheme default is used, 80 for http
                // and 443 for https.
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                long start = System.nanoTime();
                InetAddress addr = IpUtil.resolve(url.getHost(), family);
                if (addr == null) return null;
                long resolved = System.nanoTime();
                // Connecting the plain socket to the pre-resolved address fixes the address
                // family; closing it at the end releases the connection for both http and https.
                try (Socket plain = new Socket()) {
                    plain.connect(new InetSocketAddress(addr, port), TIMEOUT);
                    long connected = System.nanoTime();
                    plain.setSoTimeout(TIMEOUT);
                    // TLS is layered over the already connected socket with the URL host name as
                    // peer host; the handshake happens at the first write, so its time falls into
                    // firstPackageDelay, not tcpDelay.
                    Socket socket = "https".equalsIgnoreCase(url.getProtocol())
                            ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, url.getHost(), port, true) : plain;
                    // getFile keeps the query, e.g. /a?b=1; an empty path becomes /.
                    String path = url.getFile().isEmpty() ? "/" : url.getFile();
                    // HTTP/1.0 with Connection: close makes the server end the stream after the
                    // response, which the read loop below relies on to stop.
                    socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost()
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reading one byte on its own lets firstByte be stamped right when the
                    // response starts.
                    int b = in.read();
                    long firstByte = System.nanoTime();
                    if (b != -1) out.write(b);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    long end = System.nanoTime();

                    // ISO-8859-1 maps each byte to one char, so string lengths equal byte counts
                    // in the size calculation below.
                    String resp = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
                    HttpResult http = new HttpResult();
                    http.setRealIp(addr.getHostAddress());
                    http.setDnsDelay(ms(start, resolved));
                    http.setTcpDelay(ms(resolved, connected));
                    http.setFirstPackageDelay(ms(connected, firstByte));
                    // The status is the second space-separated token, e.g. "HTTP/1.1 301 Moved"
                    // gives 301; redirects are not followed.
                    http.setHttpCode(Integer.parseInt(resp.split(" ", 3)[1]));
                    // e.g. a 1000-byte response whose blank line starts at index 196 gives 1000 -
                    // 196 - 4 = 800 body bytes.
                    http.setBasePageSize(resp.length() - resp.indexOf("\r\n\r\n") - 4);
                    http.setBasePageTime(ms(start, end));
                    // KB/s from bytes and milliseconds: 2048 bytes in 500 ms gives 2 / 0.5 = 4.0.
                    http.setBasePageRate(NumberUtil.roundNum(http.getBasePageSize() / 1024.0 / (http.getBasePageTime() / 1000), 2));
                    return http;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Nanosecond difference to milliseconds at 3 decimals, e.g. 12345678 ns gives 12.346.
         */
        private static double ms(long from, long to) {
            return NumberUtil.roundNum((to - from) / 1e6, 3);
        }
    }
}
