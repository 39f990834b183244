/*
 * Downloads a new APK in the background and shows its progress in a status-bar notification.
 * onStartCommand reads the URL and target path from the Intent, posts a 0% notification and starts
 * an updateRunnable thread. That thread writes the file through downloadUpdateFile, which redraws
 * the notification roughly every 10%, then sends one message to updateHandler. The handler runs on
 * the thread that created it, turns the notification into an install prompt on success or a
 * failure notice otherwise, and stops the service. The notification fields are shared state and
 * must be set in onStartCommand before the thread starts.
 */
package com.dalvono.tsxt_parent.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络升级的服务类
 */
public class UpdateService extends Service {
    private boolean DEBUG = MyLogger.DEBUG;
    // 下载完成
    private static final int DOWNLOAD_COMPLETE = 0;
    // 下载失败
    private static final int DOWNLOAD_FAIL = 1;
    // 下载URL和下载下来的位置
    private String apkUrl, apkSave;

    // 存放更新文件的目录
    private File updateDir = null;
    // 存放下载文件的位置
    private File updateFile = null;
    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    // 在状态栏上显示下载进度的自定义view
    private RemoteViews view = null;

    // 在service中定义新的handler
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_COMPLETE:

                    SharedPreferences sp = MyUtils
                            .getSharedPreference(getApplicationContext());
                    // Both preferences are written before the install prompt is shown, so they
                    // persist even if the user never installs.
                    sp.edit().putBoolean("NeedRelogon", true).commit();
                    sp.edit().putString("APKSave", apkSave).commit();

                    Uri uri = Uri.fromFile(updateFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri,
                            "application/vnd.android.package-archive");

                    // Replaces the empty-intent PendingIntent from onStartCommand with one that
                    // opens the installer on the saved file.
                    updatePendingIntent = PendingIntent.getActivity(
                            UpdateService.this, 0, intent, 0);

                    updateNotification.defaults = Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE;
                    // Auto-cancel clears the notification once tapped; reusing id 0 makes it
                    // replace the progress notification.
                    updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;

                    updateNotification.setLatestEventInfo(UpdateService.this,
                            getString(R.string.app_name),
                            "下载完成,点击安装", updatePendingIntent);
                    updateNotificationManager.notify(0, updateNotification);
                    stopSelf();
                    break;

                case DOWNLOAD_FAIL:
                    // On failure, tapping fires the empty Intent built in onStartCommand.
                    updateNotification.setLatestEventInfo(UpdateService.this,
                            getString(R.string.app_name),
                            "下载失败,点击进入", updatePendingIntent);
                    updateNotificationManager.notify(0, updateNotification);
                    stopSelf();
                    break;
                default:
                    // 停止服务
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all setup, so no download is started.
        if (intent != null) {
            // 自定义view
            view = new RemoteViews(this.getPackageName(),
                    R.layout.notification_upgrade);

            apkUrl = intent.getStringExtra("apkURL");
            apkSave = intent.getStringExtra("apkSave");
            // apkSave must contain a slash, because the directory is everything before the last
            // one: /sdcard/a/app.apk gives /sdcard/a. With no slash, lastIndexOf returns -1 and
            // substring throws.
            updateDir = new File(apkSave.substring(0,
                    apkSave.lastIndexOf("/")));
            updateFile = new File(apkSave);

            MyLogger.i(DEBUG, ".onStartCommand", "updateDir=" + updateDir);
            MyLogger.i(DEBUG, ".onStartCommand", "updateFile=" + updateFile);
            MyLogger.i(DEBUG, ".onStartCommand", "updateDir.getPath()=" + updateDir.getPath());

            // 创建通知
            updateNotificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            updateNotification = new Notification();

            updateIntent = new Intent();
            updatePendingIntent = PendingIntent
                    .getActivity(this, 0, updateIntent, 0);

            // 设置通知栏显示内容
            updateNotification.icon = R.drawable.ic_launcher;
            updateNotification.tickerText = "开始下载";
            updateNotification.setLatestEventInfo(this, getString(R.string.app_name),
                    "0%", updatePendingIntent);
            // Id 0 is shared by every later progress, success and failure notice, so each one
            // replaces the last.
            updateNotificationManager.notify(0, updateNotification);

            // 开始下载
            new Thread(new updateRunnable()).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载更新程序文件
     */
    public long downloadUpdateFile(String downloadUrl, File saveFile)
            throws Exception {
        // Progress threshold in percent, raised by 10 each time the notification is redrawn.
        int downLoadFileSize = 0;

        int nowSize = 0; // 已下载大小
        long totalSize = 0;
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            // 设置User-Agent
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            // 设置断点续传的开始位置
            if (nowSize > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + nowSize + "-");
            }
            // 设置连接超时时间
            httpConnection.setConnectTimeout(10000);
            // 设置读取流的等待时间
            httpConnection.setReadTimeout(20000);
            // 获取APK的总大小
            int updateTotalSize = httpConnection.getContentLength();
            // Only a 404 is rejected here; updateRunnable turns the thrown exception into
            // DOWNLOAD_FAIL.
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // Passing false truncates any existing file, so every call writes from the start.
            fos = new FileOutputStream(saveFile, false);
            byte[] buffer = new byte[1024 * 4];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // 每下载完成10%就更新一次显示,防止更新太频繁
                if ((downLoadFileSize == 0) || (int) (totalSize * 100 / updateTotalSize) - 10 > downLoadFileSize) {
                    downLoadFileSize += 10;

                    // 更新当前下载进程
                    view.setProgressBar(R.id.progress, 100, (int) (totalSize * 100
                            / updateTotalSize), false);
                    view.setTextViewText(R.id.percent, "正在下载  "
                            + getString(R.string.app_name) + " "
                            + (int) (totalSize * 100 / updateTotalSize) + "%");
                    updateNotification.contentView = view;
                    updateNotification.contentIntent = updatePendingIntent;
                    // 更新通知栏上的Notification
                    updateNotificationManager.notify(0, updateNotification);
                }
            }
        } finally {
            // Runs whether the loop finishes or throws, releasing the connection and both streams
            // while any exception still propagates.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }

    /**
     * 在子线程中执行下载
     */
    class updateRunnable implements Runnable {
        /**
         * Obtained when the runnable is built, on the starting thread, and sent at most once.
         */
        Message message = updateHandler.obtainMessage();

        public void run() {
            message.what = DOWNLOAD_COMPLETE;
            try {
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }

                long downLoadFileSize = downloadUpdateFile(apkUrl, updateFile);

                // Only a positive byte count is reported as complete.
                if (downLoadFileSize > 0) {
                    // 下载成功
                    updateHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, including the 404 from downloadUpdateFile or an IOException from
                // createNewFile, switches the same message to DOWNLOAD_FAIL.
                message.what = DOWNLOAD_FAIL;
                // 下载失败
                updateHandler.sendMessage(message);
            }
        }
    }
}
