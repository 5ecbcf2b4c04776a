/*
 * Keeps the SDK-wide application context and user info that init sets; SpUtil reads context, so
 * init must run before any of its calls.
 */
package com.meltara.basis;

import android.content.Context;

/**
 * SDK 入口：嵌入的应用启动时调用 init，之后各功能读取这里的上下文和用户信息。
 */
public class MeltaRa {

    /** 应用上下文 */
    public static Context context;

    private static UserInfo userInfo;

    /**
     * 初始化 SDK
     *
     * @param context  应用上下文
     * @param userInfo 用户信息（spid、厂商、机型）
     */
    public static void init(Context context, UserInfo userInfo) {
        // Stores the application context, so an Activity passed in is not held by this static
        // field.
        MeltaRa.context = context.getApplicationContext();
        MeltaRa.userInfo = userInfo;
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }
}
