/*
 * Stand-in for the LoonAndroid IOC framework's downloader (not served): downloads a URL into a
 * file off the main thread and posts FileResultEntity progress and result on the event bus. The
 * thread count is only a hint and one thread does the work.
 */
package com.android.pc.ioc.download;

import com.android.pc.ioc.event.EventBus;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileLoaderManager {

    public static void download(final String url, final String fileName, int threadNum) {
        new Thread() {
            @Override
            public void run() {
                EventBus bus = EventBus.getDefault();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() / 100 != 2) {
                        throw new java.io.IOException("HTTP " + conn.getResponseCode());
                    }
                    long length = conn.getContentLength();
                    long count = 0;
                    try (InputStream in = conn.getInputStream();
                            OutputStream out = new FileOutputStream(fileName)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0;) {
                            out.write(buf, 0, n);
                            count += n;
                            if (length > 0) {
                                bus.post(new FileResultEntity(0, (int) (count * 100 / length)));
                            }
                        }
                    }
                    bus.post(new FileResultEntity(3, 100));
                } catch (Exception e) {
                    bus.post(new FileResultEntity(2, 0));
                }
            }
        }.start();
    }
}
