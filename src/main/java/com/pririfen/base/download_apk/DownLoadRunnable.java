/*
 * Runnable for a worker thread that streams an HTTP download into a file on external storage and
 * reports start, percentage and outcome to the caller's Handler. After a successful download it
 * posts AppUtil.installApk to the main looper. Any exception, including a response other than 200,
 * sends message 16 and skips the install.
 */
package com.pririfen.base.download_apk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.pririfen.base.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 把 url 下载到SD卡，通过 handler 报告：1 开始，2 进度（obj 为百分比），8 完成，16 失败；完成后安装 */
public class DownLoadRunnable implements Runnable {

    private final Context context;
    private final String url;
    private final Handler handler;

    public DownLoadRunnable(Context context, String url, Handler handler) {
        this.context = context;
        this.url = url;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(1);
        try {
            // The file takes the URL's last path segment as its name, so .../files/game.apk
            // becomes game.apk in the SD card root; FileOutputStream overwrites any file already
            // there.
            final File file = new File(AppUtil.getSDCardPath(), Uri.parse(url).getLastPathSegment());
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength gives -1 when the server sends no length, and then no progress
            // messages go out.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Multiplying before dividing keeps small steps visible: after 8192 of
                        // 40000 bytes, 819200 / 40000 gives 20.
                        handler.obtainMessage(2, (int) (done * 100 / total)).sendToTarget();
                    }
                }
            }
            handler.sendEmptyMessage(8);
            // 在主线程安装，排在完成消息之后
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.installApk(file.getPath());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure ends here, from a malformed URL to a write error, with message 16 and
            // no install.
            handler.sendEmptyMessage(16);
        }
    }
}
