/*
 * Uploads a recorded video file to AVOS Cloud storage in the background, shows its progress in a
 * notification, and then saves a "videos" record that points at the uploaded file. onStartCommand
 * reads paths and text from the start intent, wraps the file as an AVFile and starts the upload.
 * On success its callback reads the video's size from the local file and passes it to
 * saveVideoRecord, which stores the record, logs it locally through UploadInfoDao and broadcasts
 * completion. All uploads share notification id 3 and the notificationManager field, and each path
 * ends with stopSelf on its own startId.
 */
package com.brametra.videocpature.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.analytics.agent.EventReporter;
import com.brametra.videocpature.database.UploadInfoDao;
import com.eversince.gamers.R;

import java.io.IOException;
import java.util.HashMap;

public class UploadService extends Service {

    /**
     * Set on every start and read by the callbacks of every upload to update or cancel
     * notification 3.
     */
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after killing it, and then no
        // upload is started.
        if (intent != null) {
            // Each upload keeps its own values, so a second upload does not change the first's.
            final String thumbUrl = intent.getStringExtra("thumb_url");
            final String filePath = intent.getStringExtra("file_path");
            final String description = intent.getStringExtra("desc");
            final String duration = intent.getStringExtra("duration");
            final AVFile uploadFile;
            try {
                // Any error while wrapping the local file ends this start at once, before a
                // notification is shown; the cloud file always gets the fixed name "testfile".
                uploadFile = AVFile.withAbsoluteLocalPath("testfile", filePath);
            } catch (Throwable e) {
                Toast.makeText(this, getText(R.string.thumb_error), Toast.LENGTH_SHORT).show();
                // stopSelf(startId) stops the service only if no later start command has arrived,
                // so other running uploads keep going.
                stopSelf(startId);
                return  Service.START_NOT_STICKY;
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(getResources().getString(R.string.upload_no_title));
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // This first notification has only a title; the progress bar set next shows up once
            // the first progress callback posts the builder again.
            notificationManager.notify(3, builder.build());
            builder.setProgress(100,0, false);
            if (uploadFile != null) {
                uploadFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // Width and height come back from the local file's metadata as strings
                            // and may be null if the file has no video track.
                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                            media.setDataSource(filePath);
                            String width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            String height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            try {
                                // An IOException from release is ignored because the values have
                                // already been read.
                                media.release();
                            } catch (IOException ex) {
                            }
                            saveVideoRecord(thumbUrl, uploadFile.getUrl(), width, height, filePath, description, duration, startId);
                        } else {
                            // When the file upload fails, the progress notification is removed and
                            // the error message is reported as an analytics event.
                            notificationManager.cancel(3);
                            Toast.makeText(UploadService.this, getText(R.string.thumb_error), Toast.LENGTH_SHORT).show();
                            HashMap<String,String> map = new HashMap<String, String>();
                            map.put("error", e.getMessage());
                            EventReporter.onEvent(UploadService.this, "event_0000017", map);
                            stopSelf(startId);
                        }
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer integer) {
                        // integer is the percent done, from 0 to 100, matching the progress
                        // maximum of 100.
                        builder.setProgress(100, integer, false);
                        notificationManager.notify(3, builder.build());
                        String fmt = getResources().getString(R.string.upload_pregress) + " " + integer + "%";
                        builder.setContentText(fmt);
                    }
                });
            }
        }
        // Returns the base Service's default start mode, while the early return above uses
        // START_NOT_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Likes start at 0 and views at 1. The record is tied to the user who is currently logged in.
     * The service stops once its latest upload, startId, is done.
     */
    private void saveVideoRecord(final String thumbUrl,final String videoUrl,String width, String height,
                                 final String filePath, String description, final String duration, final int startId) {
        // The cloud object id is only known after this save succeeds.
        final AVObject video = new AVObject("videos");

        video.put("url", videoUrl);
        video.put("thumburl", thumbUrl);
        video.put("width", width);
        video.put("height", height);
        // The same millisecond time goes into the cloud record and, as a string, into the local
        // database.
        final long uploadtime = System.currentTimeMillis();
        video.put("uploadtime", uploadtime);
        video.put("desc", description);
        video.put("length", duration);
        video.put("likes", 0);
        video.put("views", 1);
        video.put("author", AVUser.getCurrentUser());
        video.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.avos.avoscloud.AVException e) {
                    notificationManager.cancel(3);
                    if (e == null) {
                        // For example, "/sdcard/rec/clip.mp4" gives "clip.mp4", and a path with no
                        // slash gives -1 here and so keeps the whole path.
                        int split = filePath.lastIndexOf('/');
                        String filename = filePath.substring(split+1);
                        String videoId = video.getObjectId();
                        UploadInfoDao.getInstance(UploadService.this).insert(filename, videoId,
                                thumbUrl, videoUrl, duration,""+uploadtime);
                        Toast.makeText(UploadService.this, getText(R.string.upload_success), Toast.LENGTH_SHORT).show();
                        UploadInfoDao.getInstance(UploadService.this).logAll();

                        // Listeners receive the local path, the cloud object id under the key
                        // "could_id", and the file URL.
                        Intent finishIntent = new Intent();
                        finishIntent.setAction("com.eversince.gamer.uploadcomplete");
                        finishIntent.putExtra("file_path", filePath);
                        finishIntent.putExtra("could_id", videoId);
                        finishIntent.putExtra("video_url", videoUrl);
                        sendBroadcast(finishIntent);
                    } else {
                        Toast.makeText(UploadService.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        HashMap<String,String> map = new HashMap<String, String>();
                        map.put("error", e.getMessage());
                        EventReporter.onEvent(UploadService.this, "event_0000016", map);
                    }
                    // Also runs on failure, so a failed record save does not keep the service
                    // running.
                    stopSelf(startId);
                }

        });
    }
}
