/*
 * Each start command queues one DownloadManager request and then ends the service, so the download
 * continues without it.
 */
package com.kyview;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

/**
 * Apk 下载服务: 把 adview_url 交给系统的 DownloadManager (通知栏可见, 存入公共下载目录), 然后停止.
 */
public class DownloadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri uri = Uri.parse(intent.getStringExtra("adview_url"));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is the last path segment of the URL, for example a.apk for a link ending
        // in /a.apk.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        // stopSelf(startId) stops only if no later start has arrived, and START_NOT_STICKY means
        // the service is not restarted after being killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
