/*
 * A static helper facade around one Activity stored by init, covering app metadata, screen and
 * storage queries, clipboard, vibration, intents and an APK download dialog. Most metadata getters
 * first read an override key from PlayerPrefs and, when it is empty, fall back to a field read by
 * reflection from the BuildConfig class loaded in the static initializer. init must run before any
 * method that touches mActivity, since none of them checks it for null. For downloads, downloadApk
 * shows the shared dialog on the UI thread and starts a DownLoadRunnable worker. That worker
 * reports back through downloadPluginHandler message codes, which update or dismiss the same
 * dialog.
 */
package com.pririfen.base.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.pririfen.base.R;
import com.pririfen.base.download_apk.DownLoadRunnable;
import com.pririfen.base.download_apk.DownloadDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppUtil {

    /**
     * Loaded once by the static block; if com.pririfen.BuildConfig is absent it stays null and
     * every getBuildConfigFieldValue call returns null, so the getters then depend only on
     * PlayerPrefs.
     */
    static Class<?> BuildConfig;

    /**
     * Context for every system service, resource and intent call here; dereferenced without a null
     * check.
     */
    protected static Activity mActivity;
    /**
     * Optional value from setPackageInfo; getPackageInfo uses it instead of querying the
     * PackageManager.
     */
    protected static PackageInfo packageInfo;
    /**
     * One dialog shared across downloads, created lazily by showDialog and kept after dismissal.
     */
    private static DownloadDialog downloadDialog;

    static {
        initBuildConfig();
    }

    public static void init(Activity activity) {
        mActivity = activity;
    }

    public static void setPackageInfo(PackageInfo info) {
        packageInfo = info;
    }

    public static String getNameOfPackage() { // 获取子包名
        return getSelfPackageName();
    }

    public static String getHostPackageName() { // 获取宿主包名
        // The package of the Activity given to init, which can differ from getSelfPackageName when
        // a PlayerPrefs override or BuildConfig APPLICATION_ID names another package.
        return mActivity.getPackageName();
    }

    public static String getSelfPackageName() { // 获取当前App的包名
        // An empty string means no override is stored; if BuildConfig also lacks APPLICATION_ID,
        // "" is returned.
        String name = PlayerPrefs.getStringForKey("__package_name__", "");
        if (name.isEmpty()) {
            Object fv = AppUtil.getBuildConfigFieldValue("APPLICATION_ID");
            if (fv != null) {
                name = fv.toString();
            }
        }
        return name;
    }

    public static String getAppName() {
        String name = PlayerPrefs.getStringForKey("__app_name__","");
        if (name.isEmpty()) {
            try {
                // Looks the resource up by name in the self package; a missing name gives id 0, so
                // getString throws and the exception is only logged.
                int id = mActivity.getResources().getIdentifier("app_name", "string", AppUtil.getSelfPackageName());
                name = mActivity.getResources().getString(id);
            } catch (Exception e) {
                Log.e("yao_ji_tag","get app name exception:" + e.getLocalizedMessage());
            }
        }
        // Last fallback is this library's own app_name resource; the method never returns null.
        if (name == null || name.isEmpty())
        {
            try {
                name = mActivity.getString(R.string.app_name);
            } catch (Exception e) {
                Log.e("yao_ji_tag","get app name exception:" + e.getLocalizedMessage());
            }
        }
        return name == null ? "" : name;
    }

    public static Object getBuildConfigFieldValue(String fieldName) {
        if (BuildConfig == null || fieldName == null)
            return null;
        try {
            Field field = BuildConfig.getField(fieldName);
            // The field is static, so the object argument is not used; a missing or inaccessible
            // field lands in the catch and yields null.
            return field.get(BuildConfig);
        } catch (Exception e) {
            Log.e("yao_ji_tag", "getBuildConfigFieldValue: fail fieldName=" + fieldName + " " + e.getMessage());
        }
        return null;
    }

    public static String getChannelName() {
        String name = PlayerPrefs.getStringForKey("__channel_name__", "");
        if (name.isEmpty()) {
            Object fv = AppUtil.getBuildConfigFieldValue("channelName");
            if (fv != null) {
                name = fv.toString();
            }
        }
        return name;
    }

    public static long getVersionCode() {
        // 1 serves as the "no override" sentinel, so a stored 1 is treated as absent: with a
        // stored 1 and VERSION_CODE 42, toString gives "42" and parseLong returns 42.
        long code = PlayerPrefs.getLongForKey("__version_code__", 1);
        if (code == 1) {
            Object fv = AppUtil.getBuildConfigFieldValue("VERSION_CODE");
            if (fv != null) {
                code = Long.parseLong(fv.toString());
            }
        }
        return code;
    }

    public static String getVersionName() {
        String name = PlayerPrefs.getStringForKey("__version_name__", "");
        if (name.isEmpty()) {
            Object fv = AppUtil.getBuildConfigFieldValue("VERSION_NAME");
            if (fv != null) {
                name = fv.toString();
            }
        }
        return name;
    }

    public static String getBinVersion() {
        String ver = PlayerPrefs.getStringForKey("__bin_version__", "");
        if (ver.isEmpty()) {
            Object fv = AppUtil.getBuildConfigFieldValue("binVersion");
            if (fv != null) {
                ver = fv.toString();
            }
        }
        return ver;
    }

    public static String getGameName() {
        String name = PlayerPrefs.getStringForKey("__game_name__", "");
        if (name.isEmpty()) {
            Object fv = AppUtil.getBuildConfigFieldValue("gameName");
            if (fv != null) {
                name = fv.toString();
            }
        }
        return name;
    }

    private static void initBuildConfig() {
        try {
            if (BuildConfig == null)
                BuildConfig = Class.forName("com.pririfen.BuildConfig");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the int versionCode of any installed package; 0 means the package was not found.
     */
    public static int getPackageVersionCode(String packageName) {
        PackageManager pm = mActivity.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(packageName, 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getScreenWidth(Context context) {
        // 获取屏幕宽高（方法1）
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        // getSize reports the area available to the app, which can exclude system decorations, so
        // it may be smaller than the physical resolution.
        display.getSize(outSize);
        return outSize.x;
    }

    public static int getScreenHeight(Context context) {

        // 获取屏幕宽高（方法1）
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        return outSize.y;
    }

    public static void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Needs the VIBRATE permission; the int is widened to the long overload.
        vibrator.vibrate(milliseconds);
    }

    public static void copyBoard(String content) {
        // Null content is ignored; the clip label is null.
        if (content == null) {
            return;
        }

        // 得到剪贴板管理器
        ClipboardManager clip = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText(null, content));
    }

    public static boolean restart() {
        try {
            Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(getHostPackageName());
            // makeRestartActivityTask clears the task and relaunches the host's main component,
            // and exit(0) then kills this process. A host with no launch intent makes intent null,
            // and the resulting exception returns false.
            intent = Intent.makeRestartActivityTask(intent.getComponent());
            mActivity.startActivity(intent);
            Runtime.getRuntime().exit(0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isInstalledApp(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, which turns into
            // false.
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean openURL(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Any failure, such as no app handling the URI, is caught and reported as false.
            intent.setData(Uri.parse(url));
            mActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasSDCard() {
        // Only MEDIA_MOUNTED counts, so read-only media returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    //获得SD卡根目录
    public static String getSDCardPath() {
        // Stays null when external storage is not mounted.
        String sdCardDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) // 判断SD卡
            sdCardDir = Environment.getExternalStorageDirectory().getPath(); // 获取跟目录
        return sdCardDir;
    }

    /**
     * Unlike the rest of the class this is an instance method. Example: 4096-byte blocks with
     * 262144 available gives 1073741824 bytes, which /1024/1024 makes 1024 MB; integer division
     * drops any remainder.
     */
    public long getSDCardFreeSize() {

        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // 获取单个数据块的大小(Byte)
        long blockSize = 0;

        long freeBlocks = 0;

        blockSize = sf.getBlockSizeLong();
        // 空闲的数据块的数量
        freeBlocks = sf.getAvailableBlocksLong();
        // 返回SD卡空闲大小
        return (freeBlocks * blockSize) /1024 /1024;//单位MB

    }

    /**
     * Instance method; same arithmetic as getSDCardFreeSize but over all blocks, including ones
     * not available to apps.
     */
    public long getSDCardTotalSize() {

        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // 获取单个数据块的大小(Byte)
        long blockSize = 0;

        long allBlocks = 0;

        blockSize = sf.getBlockSizeLong();
        // 获取所有数据块数
        allBlocks = sf.getBlockCountLong();
        // 返回SD卡大小
        return (allBlocks * blockSize) / 1024 / 1024; //单位MB
    }

    public static void installApk(String filePath) {
        try {
            File apkFile = new File(filePath);
            // Makes the file readable by every user so the installer process can open it; a
            // SecurityException is logged and the install intent is still sent.
            apkFile.setReadable(true, false);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        mActivity.startActivity(intent);
    }

    public static String getPackageInfo() {
        // A stored override is returned verbatim; the JSON built below is not written back to
        // PlayerPrefs.
        String cacheInfo = PlayerPrefs.getStringForKey("__package_info__", "");
        if (!cacheInfo.isEmpty()) {
            return cacheInfo;
        }

        PackageManager pm = mActivity.getPackageManager();
        try {
            // The PackageInfo set through setPackageInfo takes precedence over a PackageManager
            // lookup of the self package.
            PackageInfo pi = packageInfo != null ? packageInfo : pm.getPackageInfo(getSelfPackageName(), 0);

            JSONObject root = new JSONObject();
            root.put("firstInstallTime", pi.firstInstallTime);
            root.put("lastUpdateTime", pi.lastUpdateTime);
            root.put("package_name", pi.packageName);
            root.put("version_code", pi.versionCode);
            root.put("version_name", pi.versionName);
            root.put("sharedUserId", pi.sharedUserId);

            JSONObject app = new JSONObject();
            ApplicationInfo applicationInfo = pi.applicationInfo;
            app.put("name", applicationInfo.name);
            app.put("dataDir", applicationInfo.dataDir);
            app.put("nativeLibraryDir", applicationInfo.nativeLibraryDir);
            app.put("targetSdkVersion", applicationInfo.targetSdkVersion);
            app.put("permission", applicationInfo.permission);
            root.put("applicationInfo", app);

            return root.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("yao_ji_tag", "get package info exception:" + e.getLocalizedMessage());
            // Any exception, including an unknown package, yields an empty JSON object.
            return "{}";
        }
    }

    /**
     * Returns true whenever it returns at all; if startActivity throws, the exception reaches the
     * caller instead of producing false.
     */
    public static boolean startExternalActivity(String packageName, String className, String launchParam) {
        Log.d("cxx", "startExternalActivity111");
        Intent intent = new Intent();
        Log.d("cxx", "startExternalActivity222");
        intent.setClassName(packageName, className);
        Log.d("cxx", "startExternalActivity3333");
        intent.putExtra("launchParam", launchParam);
        Log.d("cxx", "startExternalActivity4444");
        mActivity.startActivity(intent);
        Log.d("cxx", "startExternalActivity5555");

        return true;
    }

    public static String getAllPlayerPrefsKeys() {
        // Reads the prefs file named after the host package plus ".v2.playerprefs".
        String SP_NAME = getHostPackageName() + ".v2.playerprefs";
        SharedPreferences sp = mActivity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Maps each key to a type code: 0 for Integer, 1 for Float, 2 for anything else, for
        // example {"score":5,"vol":0.5f,"name":"x"} becomes {"score":0,"vol":1,"name":2}.
        Map<String, Integer> m = new HashMap<String, Integer>();
        try {
            Map<String, ?> sps = sp.getAll();
            for (Map.Entry<String, ?> one : sps.entrySet()) {
                Object obj = one.getValue();
                if (obj instanceof Integer) {
                    m.put(one.getKey(), 0);
                } else if (obj instanceof Float) {
                    m.put(one.getKey(), 1);
                } else {
                    m.put(one.getKey(), 2);
                }
            }
            return new JSONObject(m).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null signals that reading or serializing failed.
        return null;
    }

    public static void downloadApk(final String url) {
        // Creating and showing the dialog must happen on the UI thread; the download itself runs
        // on a new thread so it does not block that thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog();
                //注意这里开启新的线程
                new Thread(new DownLoadRunnable(mActivity, url, downloadPluginHandler)).start();
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes AppUtil,
     * which must therefore have one. Its codes are: 1 shows the dialog, 2 sets progress from an
     * Integer obj, 8 marks completion with 100, a dismissal and a toast, and 16 only dismisses;
     * any other code is ignored.
     */
    private static Handler downloadPluginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showDialog();
                    break;
                case 2:
                    // The dialog exists because downloadApk calls showDialog before starting the
                    // worker; obj must be an Integer or the cast throws.
                    downloadDialog.setProgress((Integer) msg.obj);
                    break;
                case 8:
                    downloadDialog.setProgress(100);
                    canceledDialog();
                    Toast.makeText(mActivity, "下载任务已经完成！", Toast.LENGTH_SHORT).show();
                    break;
                case 16:
                    canceledDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private static void showDialog() {
        if (downloadDialog == null) {
            downloadDialog = new DownloadDialog(mActivity);
        }
        // The visibility check keeps repeated code 1 messages from showing the dialog again.
        if (!downloadDialog.isShowing()) {
            downloadDialog.show();
        }
    }

    private static void canceledDialog() {
        // Only dismisses a visible dialog and keeps the instance, so a later download reuses it.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }
}
