/*
 * Posts one JSON object as a single record to a Kafka topic in the REST JSON format, with two
 * attempts and 5-second connect and read timeouts; postSync's result is not used, so the method
 * returns normally whether or not the post succeeded.
 */
package com.meltara.basis.kafka;

import android.content.Context;

import com.meltara.basis.http.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过 Kafka 的 HTTP REST 接口上报数据
 */
public class KafkaUtil {

    /**
     * 向 topic 发送一条记录：POST {kafkaUrl}/topics/{topic}
     */
    public static void reportData(Context context, String kafkaUrl, String topic, JSONObject data) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("value", data);
        JSONObject body = new JSONObject();
        // The posted body has the shape {"records":[{"value":data}]}.
        body.put("records", new JSONArray().put(record));

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.kafka.json.v2+json");
        HttpUtil.postSync(kafkaUrl + "/topics/" + topic, body.toString(), 5000, 5000, 2, headers);
    }
}
