/*
 * Dialog built from the download_dialog layout that shows one percentage twice, as a progress bar
 * and as text such as "42%", starting at 0.
 */
package com.pririfen.base.download_apk;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririfen.base.R;

/** 显示APK下载进度（百分比）的对话框 */
public class DownloadDialog extends Dialog {

    private final ProgressBar progressBar;
    private final TextView percentText;

    public DownloadDialog(Context context) {
        super(context);
        setContentView(R.layout.download_dialog);
        progressBar = findViewById(R.id.download_progress);
        percentText = findViewById(R.id.download_percent);
        setProgress(0);
    }

    /**
     * Writes the same value to both views so they always agree.
     */
    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        percentText.setText(percent + "%");
    }
}
