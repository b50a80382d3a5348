/*
 * Robolectric tests of AppUtil against a running GameActivity, with external storage mounted and
 * the storage permission granted. They cover identity values read from BuildConfig and overridden
 * through PlayerPrefs keys, package info, and screen, clipboard, vibrator and SD card queries.
 * They also cover the intents AppUtil starts, the listing of PlayerPrefs keys, and an APK download
 * from a local HTTP server. The download tests sleep and idle the main looper in turn until the
 * expected result shows up.
 */
package com.pririfen.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ProgressBar;

import com.pririfen.GameActivity;
import com.pririfen.base.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    /**
     * The package the test build runs under; the engine's PlayerPrefs file is this name followed
     * by .v2.playerprefs.
     */
    static final String PACKAGE = "com.pririfen.yjby3d.android";
    Activity activity;

    /**
     * Runs before every test: with storage mounted and the permission granted, onCreate does not
     * ask for permission and SD card paths resolve.
     */
    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * The file PlayerPrefs reads, so values written here override what AppUtil reports, as the
     * assertions below show.
     */
    SharedPreferences playerPrefs() {
        return activity.getSharedPreferences(PACKAGE + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void identityComesFromBuildConfigUnlessThePlayerPrefsHoldIt() {
        // With empty PlayerPrefs every value comes from the build configuration, and the self,
        // reported and host package names all agree.
        assertEquals(PACKAGE, AppUtil.getSelfPackageName());
        assertEquals(PACKAGE, AppUtil.getNameOfPackage());
        assertEquals(PACKAGE, AppUtil.getHostPackageName());
        assertEquals("yjby3d", AppUtil.getAppName());
        assertEquals("ZhengQiCps", AppUtil.getChannelName());
        assertEquals(22120901L, AppUtil.getVersionCode());
        assertEquals("4.8.0.0", AppUtil.getVersionName());
        assertEquals("4.8.0", AppUtil.getBinVersion());
        assertEquals("yjby", AppUtil.getGameName());
        assertEquals(false, AppUtil.getBuildConfigFieldValue("DEBUG"));
        // An unknown BuildConfig field yields null instead of throwing.
        assertNull(AppUtil.getBuildConfigFieldValue("noSuchField"));

        // commit() writes at once, so the reads below already see the new values.
        playerPrefs().edit().putString("__package_name__", "com.other").putString("__app_name__", "Other")
                .putInt("__version_code__", 7).commit();
        assertEquals("com.other", AppUtil.getSelfPackageName());
        // The host name ignores the override; PlayerPrefs uses it to find this very file.
        assertEquals(PACKAGE, AppUtil.getHostPackageName());
        assertEquals("Other", AppUtil.getAppName());
        // Stored as the int 7 and read back as the long 7L.
        assertEquals(7L, AppUtil.getVersionCode());
    }

    @Test
    public void packageInfoDescribesTheAppUnlessCachedOrHandedIn() throws Exception {
        // With no cached or handed-in value, the JSON describes the installed package.
        JSONObject info = new JSONObject(AppUtil.getPackageInfo());
        assertEquals(PACKAGE, info.getString("package_name"));
        assertEquals(22120901, info.getInt("version_code"));
        assertEquals("4.8.0.0", info.getString("version_name"));
        assertEquals(23, info.getJSONObject("applicationInfo").getInt("targetSdkVersion"));
        assertEquals(22120901, AppUtil.getPackageVersionCode(PACKAGE));
        // An unknown package reports version code 0 and is not installed; an empty name also
        // counts as not installed.
        assertEquals(0, AppUtil.getPackageVersionCode("com.example.absent"));
        assertTrue(AppUtil.isInstalledApp(PACKAGE));
        assertFalse(AppUtil.isInstalledApp("com.example.absent"));
        assertFalse(AppUtil.isInstalledApp(""));

        PackageInfo handed = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
        handed.packageName = "com.handed.in";
        // A handed-in PackageInfo takes precedence; the finally block resets it to null even when
        // the assertion fails.
        AppUtil.setPackageInfo(handed);
        try {
            assertEquals("com.handed.in", new JSONObject(AppUtil.getPackageInfo()).getString("package_name"));
        } finally {
            AppUtil.setPackageInfo(null);
        }

        // A JSON string under __package_info__ comes back verbatim.
        playerPrefs().edit().putString("__package_info__", "{\"cached\":1}").commit();
        assertEquals("{\"cached\":1}", AppUtil.getPackageInfo());
    }

    @Test
    public void deviceScreenClipboardVibratorAndSdCard() {
        // The exact pixel values depend on the Robolectric display configuration.
        assertEquals(320, AppUtil.getScreenWidth(activity));
        assertEquals(470, AppUtil.getScreenHeight(activity));

        AppUtil.copyBoard("invite code 42");
        // A null copy must not throw or replace the clip set just before it.
        AppUtil.copyBoard(null);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clip.getPrimaryClip().getItemAt(0).getText().toString());

        AppUtil.vibrate(300);
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        String sdCard = Environment.getExternalStorageDirectory().getPath();
        assertTrue(AppUtil.hasSDCard());
        assertEquals(sdCard, AppUtil.getSDCardPath());
        ShadowStatFs.registerStats(sdCard, 2560, 1024, 512); // blocks of 4 KiB: 10 MiB, 2 MiB available
        // These are instance methods, unlike the static getters above, and they return whole MiB.
        assertEquals(10, new AppUtil().getSDCardTotalSize());
        assertEquals(2, new AppUtil().getSDCardFreeSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(AppUtil.hasSDCard());
        assertNull(AppUtil.getSDCardPath());
    }

    @Test
    public void otherAppsAndPagesGetTheRightIntents() {
        assertTrue(AppUtil.openURL("https://example.com/news"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());

        // The third argument travels as the launchParam string extra.
        assertTrue(AppUtil.startExternalActivity("com.other.game", "com.other.game.Main", "room=7"));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.other.game.Main", intent.getComponent().getClassName());
        assertEquals("com.other.game", intent.getComponent().getPackageName());
        assertEquals("room=7", intent.getStringExtra("launchParam"));

        AppUtil.installApk("/sdcard/game.apk");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///sdcard/game.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // restart() ends the process: keep the test JVM alive by refusing the exit.
        SecurityManager keepAlive = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(keepAlive);
        try {
            AppUtil.restart();
        } finally {
            // Reset in finally so the refusing manager never outlives this test.
            System.setSecurityManager(null);
        }
        // restart() is expected to start GameActivity with CLEAR_TASK before it exits.
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void playerPrefsKeysAreListedWithTheirTypes() throws Exception {
        playerPrefs().edit().putInt("coins", 5).putFloat("volume", 0.5f).putString("name", "ann").commit();
        // Each key maps to a type code; these assertions pin int to 0, float to 1 and string to 2.
        JSONObject keys = new JSONObject(AppUtil.getAllPlayerPrefsKeys());
        assertEquals(3, keys.length());
        assertEquals(0, keys.getInt("coins"));
        assertEquals(1, keys.getInt("volume"));
        assertEquals(2, keys.getInt("name"));
    }

    /**
     * Serves only /files/game.apk, with status 200 and the given bytes; every other path gets 404
     * and no body. Port 0 lets the system pick a free port.
     */
    static HttpServer serve(final byte[] apk) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/files/game.apk");
                // A length of -1 tells HttpServer there is no body, which the 404 path relies on.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
                if (found) {
                    exchange.getResponseBody().write(apk);
                }
                // Closing the exchange ends the response, so the client's read loop sees the end
                // of the stream.
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Gives up after 200 rounds of 25 ms, about five seconds, without failing; the caller's
     * assertions then show what went wrong.
     */
    void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadApkFetchesShowsProgressAndInstalls() throws Exception {
        // A known filler lets the saved file be compared byte for byte.
        byte[] apk = new byte[40000];
        Arrays.fill(apk, (byte) 7);
        HttpServer server = serve(apk);
        try {
            AppUtil.downloadApk("http://127.0.0.1:" + server.getAddress().getPort() + "/files/game.apk");
            // The install intent is the last visible step, so the wait ends when it appears.
            idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            server.stop(0);
        }
        // Saved in the SD card root under the last path segment of the URL.
        File file = new File(AppUtil.getSDCardPath(), "game.apk");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progress)).getProgress());
        assertFalse(dialog.isShowing());
        assertEquals("下载任务已经完成！", ShadowToast.getTextOfLatestToast());
        assertEquals("file://" + file.getPath(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedDownloadClosesTheDialogAndInstallsNothing() throws Exception {
        // The empty body is never sent, because the requested path is not served and the server
        // answers 404.
        HttpServer server = serve(new byte[0]);
        try {
            AppUtil.downloadApk("http://127.0.0.1:" + server.getAddress().getPort() + "/files/missing.apk");
            final Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog is already showing when downloadApk returns, before any network work has
            // finished.
            assertTrue(dialog.isShowing());
            idleUntil(() -> !dialog.isShowing());
            assertFalse(dialog.isShowing());
        } finally {
            server.stop(0);
        }
        // A response other than 200 must close the dialog with no install intent and no completion
        // toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
