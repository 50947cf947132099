/*
 * Performs a blocking GET with default connection settings and returns the whole body decoded as
 * UTF-8, so it must not run on the Android main thread.
 */
package com.galralix.ksbm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @desc 同步的 GET 请求
 */
public class NetworkTool {

    /**
     * @return 响应内容
     */
    public static String getContent(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws for error statuses, so callers get an IOException rather than an
        // error body; disconnect in finally runs in both cases.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
