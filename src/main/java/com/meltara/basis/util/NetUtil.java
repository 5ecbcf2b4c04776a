/*
 * Maps Android connectivity and telephony types to small integer codes: getNetType reads the
 * active default network and returns one code per transport, and Mobile.getGeneration classifies
 * the current cellular radio technology by generation. Both only read system services and keep no
 * state.
 */
package com.meltara.basis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络工具
 */
public class NetUtil {

    /**
     * 当前网络类型
     *
     * @return -1 无网络, 1 wifi, 2 移动网络, 3 以太网, 0 其他
     */
    public static int getNetType(Context context) {
        // Works with any Context; MeltaRa.context can be passed once init has run.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // null means there is no active default network, which is reported as -1 before any type
        // is checked.
        if (info == null) return -1;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            case ConnectivityManager.TYPE_ETHERNET:
                return 3;
            // Any other transport, such as VPN or Bluetooth, falls to 0.
            default:
                return 0;
        }
    }

    public static class Mobile {

        /**
         * 移动网络代数
         *
         * @return 2, 3, 4，其他为 0
         */
        public static int getGeneration(Context context) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Each case falls through to the return of its generation, so a newly handled type is
            // added as a case above the right return.
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 4;
                // Types not listed, such as NETWORK_TYPE_UNKNOWN or NETWORK_TYPE_NR, return 0.
                default:
                    return 0;
            }
        }
    }
}
