/*
 * Stores longs and Serializable objects in one private SharedPreferences file reached through
 * MeltaRa.context. Objects are Java-serialized, Base64-encoded without line wraps and saved as
 * strings; get reverses these steps with the same flag. Writes use apply.
 */
package com.meltara.basis.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.meltara.basis.MeltaRa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * SharedPreferences 存取，对象以序列化后的 Base64 文本保存
 */
public class SpUtil {

    private static final String SP_NAME = "com.meltara.basis.sp";

    private static SharedPreferences sp() {
        return MeltaRa.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long def) {
        return sp().getLong(key, def);
    }

    public static void saveLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    /** 保存对象 */
    public static void save(String key, Serializable value) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            // Closing flushes the object stream into bos, so toByteArray holds the complete
            // serialized bytes.
            oos.close();
            sp().edit().putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // If serialization fails, the error is printed and the key keeps its previous value.
            e.printStackTrace();
        }
    }

    /** 读取对象，没有或无法读取时为 null */
    public static Serializable get(String key) {
        String s = sp().getString(key, null);
        // A missing key returns null without decoding.
        if (s == null) return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)))) {
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Data that cannot be decoded or deserialized also gives null, indistinguishable from
            // a missing key.
            return null;
        }
    }
}
