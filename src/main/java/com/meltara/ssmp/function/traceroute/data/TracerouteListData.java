/*
 * Collects a whole traceroute result: the host, the per-hop entries in traceroutes, their count in
 * totalNum, and an overall average built from the hops' own averages.
 */
package com.meltara.ssmp.function.traceroute.data;

import java.util.List;

/**
 * 一次 traceroute 的结果
 */
public class TracerouteListData {

    private String host;
    /** 各跳平均时延的平均值（毫秒） */
    private double avgDelayTime;
    /**
     * The example app prints this as the number of hops.
     */
    private int totalNum;
    /**
     * The example iterates this list without a null check on success, so a success result is
     * expected to carry a list.
     */
    private List<TracerouteData> traceroutes;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public double getAvgDelayTime() {
        return avgDelayTime;
    }

    public void setAvgDelayTime(double avgDelayTime) {
        this.avgDelayTime = avgDelayTime;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public List<TracerouteData> getTraceroutes() {
        return traceroutes;
    }

    public void setTraceroutes(List<TracerouteData> traceroutes) {
        this.traceroutes = traceroutes;
    }
}
