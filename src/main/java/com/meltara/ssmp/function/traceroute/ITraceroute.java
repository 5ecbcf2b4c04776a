/*
 * Starts a traceroute to a node's host, with or without a per-hop timeout config, and reports to
 * the listener; stopTraceroute and release end it.
 */
package com.meltara.ssmp.function.traceroute;

import android.content.Context;

import com.meltara.ssmp.function.node.data.NodeTracerouteData;

/**
 * traceroute 测速
 */
public interface ITraceroute {

    void startTraceroute(Context context, NodeTracerouteData traceData, OnTracerouteListener listener);

    void startTraceroute(Context context, NodeTracerouteData traceData, TraceroutConfig traceroutConfig, OnTracerouteListener listener);

    void stopTraceroute();

    void release();
}
