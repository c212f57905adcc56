/*
 * Runs an APK download in a service that can be started but not bound. startDownload packs the URL
 * and forced flag into the intent and uses startForegroundService on API 26+, adding a flag that
 * makes onStartCommand create a notification channel and enter foreground mode, then leave it at
 * once. onStartCommand keeps a single DownloadApkTask: the first request executes it, a request
 * while it runs only calls showDownloadApkPop, and any other state gets a new task with the new
 * URL.
 */
package com.lorsadex.mobile.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.lorsadex.game.sdk.ChituSDK;
import com.lorsadex.mobile.info.AppInfo;
import com.lorsadex.mobile.ui.update.DownloadApkTask;
import com.lorsadex.mobile.utils.LogUtil;

/**
 * @Description:下载服务
 */
public class DownloadApkService extends Service {
    /**
     * Static, so AppInfo is read once when the class loads; the name serves as the notification
     * channel id.
     */
    private static final String appName = AppInfo.getInstance().getAppName();
    private DownloadApkTask downloadTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String downloadUrl = intent.getStringExtra("downloadUrl");
            boolean isForced = intent.getBooleanExtra("isForced", false);
            if (intent.getBooleanExtra("startForeground", false)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(appName, "main_service", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(this).setChannelId(appName).getNotification();
                // startForeground does not accept id 0, so app id 0 becomes 1.
                // startForegroundService requires the service to call startForeground soon after
                // it starts, and this call meets that before the notification is removed.
                startForeground(ChituSDK.getInstance().getAppID() == 0 ? 1 : ChituSDK.getInstance().getAppID(), notification);
                stopForeground(true);
            }
            if (downloadTask == null) {
                downloadTask = new DownloadApkTask(isForced);
                downloadTask.execute(downloadUrl);
            } else {
                // A running task keeps its original URL and forced flag; the new request's values
                // are ignored and only the download popup is shown again.
                if (downloadTask.getStatus() == AsyncTask.Status.RUNNING){
                    downloadTask.showDownloadApkPop();
                } else {
                    // An AsyncTask can only run once, so a finished one is replaced
                    downloadTask = new DownloadApkTask(isForced);
                    downloadTask.execute(downloadUrl);
                }
                LogUtil.i("downloadApkTask not == null");
            }
        } catch (Exception e) {
            // Any failure here is only logged; the service stays started.
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static void startDownload(Context context, String downloadUrl, boolean isForced) {
        Intent intent = new Intent(context, DownloadApkService.class);
        intent.putExtra("downloadUrl", downloadUrl);
        intent.putExtra("isForced", isForced);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("startForeground", true);
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
