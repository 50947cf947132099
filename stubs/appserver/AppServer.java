/*
 * Stand-in for the app's server (a server that can't be had): a small HTTP server on 127.0.0.1 at
 * the port that R.string.ServerUrl names. It holds the current APK and www bundle and the startup
 * ad (first from data/server.properties beside this file), answers the version check by comparing
 * the request's apkVersion and jsVersion with them, serves the bundle (a zip of data/www rooted at
 * www/), the APK file and the ad image, answers the ad query and keeps the operation reports.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubhttp.StubHttp;

public final class AppServer {
    /** Where the data folder is; relative paths are taken from the project root. */
    public static final String DATA = System.getProperty("appserver.data", "stubs/appserver/data");

    private final HttpServer http;
    private final String base;
    private final File data;
    private final List<String> reports = new ArrayList<>();

    private int apkVersionCode;
    private String apkVersionName;
    private String apkUpdateInfo;
    private boolean apkForced;
    private int wwwVersion;
    private byte[] wwwBundle;
    private int adShow;
    private int adShowTime;
    private String adDetailPath;

    private AppServer(String serverUrl) throws IOException {
        base = serverUrl;
        data = new File(DATA);
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream(new File(data, "server.properties")), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        setApk(Integer.parseInt(p.getProperty("apk.versionCode")), p.getProperty("apk.versionName"),
                p.getProperty("apk.updateInfo"), Boolean.parseBoolean(p.getProperty("apk.forced")));
        setWww(Integer.parseInt(p.getProperty("www.version")), zip(new File(data, "www")));
        setAd(Integer.parseInt(p.getProperty("ad.show")), Integer.parseInt(p.getProperty("ad.showTime")),
                p.getProperty("ad.detailPath"));
        URI uri = URI.create(serverUrl);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in at the address the app's ServerUrl names. */
    public static AppServer start(String serverUrl) throws IOException {
        return new AppServer(serverUrl);
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void setApk(int versionCode, String versionName, String updateInfo, boolean forced) {
        apkVersionCode = versionCode;
        apkVersionName = versionName;
        apkUpdateInfo = updateInfo;
        apkForced = forced;
    }

    /** The current www bundle; null bytes: the bundle's URL answers 404. */
    public synchronized void setWww(int version, byte[] bundle) {
        wwwVersion = version;
        wwwBundle = bundle;
    }

    private synchronized byte[] getWwwBundle() {
        return wwwBundle;
    }

    public synchronized void setAd(int show, int showTime, String detailPath) {
        adShow = show;
        adShowTime = showTime;
        adDetailPath = detailPath;
    }

    /** The operation reports received, each the decoded monitorRecords JSON text. */
    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = StubHttp.form(ex.getRequestURI().getRawQuery(), new HashMap<>());
        try {
            if (path.equals("/version/action/VersionPersonalityManagerActionC.jspx")
                    && "checkUpdateDetails".equals(query.get("op"))) {
                StubHttp.send(ex, 200, "application/json", versionCheck(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/openadvertisement/action/OpenAdvertisementActionC.jspx")
                    && "queryAdValue".equals(query.get("op"))) {
                StubHttp.send(ex, 200, "application/json", adInfo().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/CloudManagement/operation/action/OperationRecordsActionC.jspx")
                    && "monitorRecords".equals(query.get("op"))) {
                synchronized (this) {
                    reports.add(query.get("monitorRecords"));
                }
                StubHttp.send(ex, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/files/www.zip") && getWwwBundle() != null) {
                StubHttp.send(ex, 200, "application/zip", getWwwBundle());
            } else if (path.equals("/files/app.apk")) {
                StubHttp.send(ex, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(new File(data, "app.apk").toPath()));
            } else if (path.equals("/files/ad.png")) {
                StubHttp.send(ex, 200, "image/png", Files.readAllBytes(new File(data, "ad.png").toPath()));
            } else {
                StubHttp.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            StubHttp.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * shellState: 0 the request's APK is the current one, 1 an older one (2 when the update is
     * forced), 3 a version this server does not know. jsState: 1 when the bundle is newer.
     */
    private synchronized String versionCheck(Map<String, String> query) throws Exception {
        int apkVersion = Integer.parseInt(query.get("apkVersion"));
        int jsVersion = Integer.parseInt(query.get("jsVersion"));
        int shellState = apkVersion == apkVersionCode ? 0
                : apkVersion < apkVersionCode ? (apkForced ? 2 : 1) : 3;
        JSONObject d = new JSONObject();
        d.put("shellState", shellState);
        d.put("shellNewVersionName", apkVersionName);
        d.put("shellUpdateInfo", apkUpdateInfo);
        d.put("shellDownUrl", base + "/files/app.apk");
        d.put("jsState", jsVersion < wwwVersion ? 1 : 0);
        d.put("jsVersion", wwwVersion);
        d.put("jsDownUrl", base + "/files/www.zip");
        return new JSONObject().put("success", true).put("data", d).toString();
    }

    private synchronized String adInfo() throws Exception {
        return new JSONObject().put("isShowStartupAd", adShow).put("imgUrl", base + "/files/ad.png")
                .put("showTime", adShowTime).put("detailUrl", base + adDetailPath).toString();
    }

    /** A zip of the folder, its entries rooted at the folder's name. */
    public static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, folder, folder.getName() + "/");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                add(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }
}
