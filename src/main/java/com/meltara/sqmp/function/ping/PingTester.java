/*
 * Runs one ping probe: PingTask resolves target to an IPv4 address and target6 to an IPv6 address,
 * then for each that resolves runs ping statistics and a traceroute and gathers both into a
 * PingResult. Work is sequential on the calling thread, IPv4 before IPv6, so when the Callable is
 * submitted to an executor it occupies a worker for the whole run. PingTactic carries the targets
 * and optional PingParams; PingResult echoes the targets and busiType and adds the resolved
 * addresses and measurements.
 */
package com.meltara.sqmp.function.ping;

import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.PingUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * Ping 拨测：对 target（IPv4）和 target6（IPv6）各做 ping 和 traceroute
 */
public class PingTester {

    /**
     * Targets may be host names or address literals; either may be null or empty, which skips that
     * family.
     */
    public static class PingTactic {
        private String target;
        private String target6;
        private String busiType;
        private String type;
        private PingParams pingParams;

        /**
         * times and size feed both ping and traceroute, interval only ping, maxTtl only
         * traceroute, and timeout, in seconds, both.
         */
        public static class PingParams {
            private int times;
            private int size;
            private int maxTtl;
            private int interval;   // 毫秒
            private int timeout;    // 秒
            private String type;

            public int getTimes() {
                return times;
            }

            public void setTimes(int times) {
                this.times = times;
            }

            public int getSize() {
                return size;
            }

            public void setSize(int size) {
                this.size = size;
            }

            public int getMaxTtl() {
                return maxTtl;
            }

            public void setMaxTtl(int maxTtl) {
                this.maxTtl = maxTtl;
            }

            public int getInterval() {
                return interval;
            }

            public void setInterval(int interval) {
                this.interval = interval;
            }

            public int getTimeout() {
                return timeout;
            }

            public void setTimeout(int timeout) {
                this.timeout = timeout;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }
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

        public PingParams getPingParams() {
            return pingParams;
        }

        public void setPingParams(PingParams pingParams) {
            this.pingParams = pingParams;
        }
    }

    /**
     * The fields of a family stay null when its target did not resolve; pingData can also be null
     * when the ping command cannot run.
     */
    public static class PingResult {
        private String target;
        private String target6;
        private String busiType;
        private String ip;
        private String ip6;
        private IpUtil.PingData pingData;
        private IpUtil.PingData ping6Data;
        private PingUtil.TracerouteData tracerouteData;
        private PingUtil.TracerouteData traceroute6Data;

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

        public IpUtil.PingData getPingData() {
            return pingData;
        }

        public void setPingData(IpUtil.PingData pingData) {
            this.pingData = pingData;
        }

        public IpUtil.PingData getPing6Data() {
            return ping6Data;
        }

        public void setPing6Data(IpUtil.PingData ping6Data) {
            this.ping6Data = ping6Data;
        }

        public PingUtil.TracerouteData getTracerouteData() {
            return tracerouteData;
        }

        public void setTracerouteData(PingUtil.TracerouteData tracerouteData) {
            this.tracerouteData = tracerouteData;
        }

        public PingUtil.TracerouteData getTraceroute6Data() {
            return traceroute6Data;
        }

        public void setTraceroute6Data(PingUtil.TracerouteData traceroute6Data) {
            this.traceroute6Data = traceroute6Data;
        }
    }

    /**
     * Each call builds a fresh PingResult from the same tactic, so the task can be run again.
     */
    public static class PingTask implements Callable<PingResult> {

        private PingTactic tactic;

        public PingTask(PingTactic tactic) {
            this.tactic = tactic;
        }

        @Override
        public PingResult call() {
            // 下发没有参数时用默认值：3 次、56 字节、30 跳、间隔 1 秒、超时 1 秒
            PingTactic.PingParams params = tactic.getPingParams();
            // Defaults apply only when params is wholly absent; a params object that is given is
            // used as it is, so an unset times stays 0.
            if (params == null) {
                // With these values ping runs as ping -n -c 3 -s 56 -i 1.0 -W 1, and traceroute
                // sends 3 probes per hop for up to 30 hops, each waiting up to about 1 second, so
                // an unreachable target can take roughly 90 seconds or more.
                params = new PingTactic.PingParams();
                params.setTimes(3);
                params.setSize(56);
                params.setMaxTtl(30);
                params.setInterval(1000);
                params.setTimeout(1);
            }

            PingResult result = new PingResult();
            result.setTarget(tactic.getTarget());
            result.setTarget6(tactic.getTarget6());
            result.setBusiType(tactic.getBusiType());

            // 解析不到地址的目标不测
            InetAddress addr = IpUtil.resolve(tactic.getTarget(), Inet4Address.class);
            // resolve also returns null for a null or empty target, so an absent target needs no
            // separate check.
            if (addr != null) {
                result.setIp(addr.getHostAddress());
                // Ping runs before traceroute against the same resolved address, so both measure
                // the same host even if DNS answers change.
                result.setPingData(IpUtil.ping(result.getIp(), false, params.getTimes(), params.getSize(), params.getInterval(), params.getTimeout()));
                result.setTracerouteData(PingUtil.traceroute(result.getIp(), false, params.getMaxTtl(), params.getTimes(), params.getSize(), params.getTimeout()));
            }

            InetAddress addr6 = IpUtil.resolve(tactic.getTarget6(), Inet6Address.class);
            if (addr6 != null) {
                result.setIp6(addr6.getHostAddress());
                // The true flag adds -6 to each ping command line.
                result.setPing6Data(IpUtil.ping(result.getIp6(), true, params.getTimes(), params.getSize(), params.getInterval(), params.getTimeout()));
                result.setTraceroute6Data(PingUtil.traceroute(result.getIp6(), true, params.getMaxTtl(), params.getTimes(), params.getSize(), params.getTimeout()));
            }
            // ip and ip6 are the addresses actually probed, so they show which of several DNS
            // answers was used.
            return result;
        }
    }
}
