/*
 * Holds the target host and the timeout in milliseconds for one traceroute run; callers fill it in
 * before passing it to ITraceroute.
 */
package com.meltara.ssmp.function.node.data;

/**
 * traceroute 测速节点
 */
public class NodeTracerouteData {

    /** 域名或ip */
    private String host;
    /** 超时（毫秒） */
    private int timeout;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
