/*
 * Stand-in for the LoonAndroid IOC framework's HTTP helper (not served): does the GET off the main
 * thread, then calls the target's @InjectHttp(key) method (private or not) on the main thread with
 * a ResponseEntity.
 */
package com.android.pc.ioc.internet;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.pc.ioc.inject.InjectHttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class FastHttpHander {

    public static void ajaxGet(String url, InternetConfig config, Object target) {
        ajaxGet(url, null, config, target);
    }

    public static void ajaxGet(String url, LinkedHashMap<String, String> params,
            InternetConfig config, final Object target) {
        final String fullUrl = withQuery(url, params);
        final int key = config.getKey();
        new Thread() {
            @Override
            public void run() {
                final ResponseEntity rsp = get(fullUrl);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(target, key, rsp);
                    }
                });
            }
        }.start();
    }

    private static String withQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    private static ResponseEntity get(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = conn.getResponseCode();
                if (code / 100 != 2) {
                    return new ResponseEntity(1, null);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                in.close();
                return new ResponseEntity(0, out.toString("UTF-8"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return new ResponseEntity(1, null);
        }
    }

    private static void deliver(Object target, int key, ResponseEntity rsp) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                InjectHttp inject = method.getAnnotation(InjectHttp.class);
                if (inject != null && inject.value() == key) {
                    try {
                        method.setAccessible(true);
                        method.invoke(target, rsp);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return;
                }
            }
        }
    }
}
