/*
 * Sends a UTF-8 body by POST over HttpURLConnection, retrying only when an attempt throws an
 * IOException, and reads the reply body as UTF-8 text. HttpResponseData carries the status code
 * and that text back to callers such as KafkaUtil.
 */
package com.meltara.basis.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 请求工具
 */
public class HttpUtil {

    public static class HttpResponseData {
        private int respCode;
        private String respData;

        public int getRespCode() {
            return respCode;
        }

        public void setRespCode(int respCode) {
            this.respCode = respCode;
        }

        public String getRespData() {
            return respData;
        }

        public void setRespData(String respData) {
            this.respData = respData;
        }
    }

    /**
     * 同步 POST
     *
     * @param tries 最多尝试次数
     * @return 响应，每次尝试都失败时为 null
     */
    public static HttpResponseData postSync(String url, String body, int connectTimeout, int readTimeout,
                                            int tries, Map<String, String> headers) {
        // tries is the attempt count: 0 or less sends nothing and returns null; with 2, a connect
        // timeout on the first attempt leads to a second one, while any HTTP status, even 500, is
        // returned at once.
        for (int i = 0; i < tries; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                HttpResponseData data = new HttpResponseData();
                data.setRespCode(conn.getResponseCode());
                // HttpURLConnection throws from getInputStream for status 400 and above, so those
                // replies are read from the error stream, which can be null when there is no body.
                InputStream in = data.getRespCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                data.setRespData(in == null ? null : read(in));
                return data;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success too, after the body has been fully read, so every attempt
                // releases its connection.
                if (conn != null) conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Closes the given stream itself through try-with-resources.
     */
    public static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
