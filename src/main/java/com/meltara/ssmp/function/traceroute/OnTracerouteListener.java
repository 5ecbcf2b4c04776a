/*
 * Receives one start notice, then ends with exactly one of success with the hop list, failure with
 * a code, or cancel.
 */
package com.meltara.ssmp.function.traceroute;

import com.meltara.ssmp.function.traceroute.data.TracerouteListData;

/**
 * traceroute 回调，均在主线程
 */
public interface OnTracerouteListener {

    void onTracerouteStart();

    void onTracerouteSuccess(TracerouteListData data);

    void onTracerouteFail(int errorCode, String error);

    void onTracerouteCancel();
}
