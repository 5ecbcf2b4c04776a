/*
 * Carries an optional per-hop wait in seconds, unlike the node's timeout, which is in
 * milliseconds.
 */
package com.meltara.ssmp.function.traceroute;

/**
 * traceroute 配置
 */
public class TraceroutConfig {

    /** 每跳等待超时（秒），大于 0 时优先于节点的超时 */
    private int traceroutTimeOut;

    public int getTraceroutTimeOut() {
        return traceroutTimeOut;
    }

    public void setTraceroutTimeOut(int traceroutTimeOut) {
        this.traceroutTimeOut = traceroutTimeOut;
    }
}
