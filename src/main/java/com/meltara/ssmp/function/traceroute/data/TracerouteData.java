/*
 * Holds the measured values for one hop of a traceroute: its number, the responding address, and
 * the minimum, average and maximum delay over that hop's probes.
 */
package com.meltara.ssmp.function.traceroute.data;

/**
 * 一跳的 traceroute 结果，时延为毫秒
 */
public class TracerouteData {

    /**
     * Hop position along the path; the example app prints it as the hop number.
     */
    private int traceNum;
    private String ip;
    /**
     * The average lies between minDelayTime and maxDelayTime when all three come from the same
     * probes.
     */
    private double avgDelayTime;
    private double maxDelayTime;
    private double minDelayTime;

    public int getTraceNum() {
        return traceNum;
    }

    public void setTraceNum(int traceNum) {
        this.traceNum = traceNum;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public double getAvgDelayTime() {
        return avgDelayTime;
    }

    public void setAvgDelayTime(double avgDelayTime) {
        this.avgDelayTime = avgDelayTime;
    }

    public double getMaxDelayTime() {
        return maxDelayTime;
    }

    public void setMaxDelayTime(double maxDelayTime) {
        this.maxDelayTime = maxDelayTime;
    }

    public double getMinDelayTime() {
        return minDelayTime;
    }

    public void setMinDelayTime(double minDelayTime) {
        this.minDelayTime = minDelayTime;
    }
}
