/*
 * Sends one form-encoded POST and returns the raw response body; failures are reported through an
 * ObjectReference message, not thrown.
 */
package com.garralin.cloudquery.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpConnectionUtil {

    /**
     * 以表单POST发送postStr,返回应答的字节;失败时返回null,原因写入ref
     */
    public static byte[] AccessUrl2(String url, String postStr, ObjectReference ref) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Waits at most 15 seconds to connect and at most 60 seconds on a read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            // postStr is written as it stands, so it must already be in form-encoded key=value
            // shape.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(postStr.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status other than 200, even another 2xx code, counts as a failure, and the code
            // goes into the message.
            if (code != HttpURLConnection.HTTP_OK) {
                ref.setMsg("请求" + url + "失败,状态码:" + code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception ex) {
            ref.setMsg("请求" + url + "失败:" + ex.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns.
                conn.disconnect();
            }
        }
    }
}
