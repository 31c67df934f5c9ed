// Stand-in for the maker's screen-recorder library service. A plain stand-in for this build: it
// records the screen through the platform's MediaProjection and MediaRecorder.
package com.eversince.recordlibrary.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

/**
 * Records the screen into an mp4 file while it runs. A tap on its notification stops it, and
 * "com.record.complete" is broadcast when it ends. It keeps to calls that work on old releases,
 * some of which newer ones mark deprecated.
 */
@SuppressWarnings("deprecation")
public class RecordService extends Service {

    private static final String TAG = "RecordService";
    private static final String ACTION_STOP = "com.record.stop";
    private static final int NOTIFY_ID = 1001;

    private boolean started;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Starts recording once; a start with the stop action ends the service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
        } else if (!started) {
            started = true;
            showNotification(intent.getIntExtra("key_notify_icon", 0));
            startRecording(intent);
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (intent.getBooleanExtra("vibrate_on", false) && vibrator != null) {
                vibrator.vibrate(100);
            }
        }
        return START_NOT_STICKY;
    }

    /** Shows the ongoing notification whose tap stops the recording. */
    private void showNotification(int icon) {
        Intent stop = new Intent(this, RecordService.class).setAction(ACTION_STOP);
        PendingIntent pending = PendingIntent.getService(this, 0, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFY_ID, new NotificationCompat.Builder(this)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.presence_video_online)
                .setContentTitle("Recording\u2026 tap to stop")
                .setOngoing(true)
                .setContentIntent(pending)
                .build());
    }

    /** Starts the projection and the recorder; on any failure it logs and records nothing. */
    private void startRecording(Intent intent) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(metrics);
        int width = intent.getIntExtra("key_screen_width", 0);
        int height = intent.getIntExtra("key_screen_height", 0);
        if (width <= 0 || height <= 0) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        boolean landscape = intent.getBooleanExtra("key_screen_orientation", true);
        int large = Math.max(width, height), small = Math.min(width, height);
        width = landscape ? large : small;
        height = landscape ? small : large;
        boolean audio = intent.getBooleanExtra("key_need_audio", false);
        int bitrate = intent.getIntExtra("key_video_quality", 0);
        String dirName = intent.getStringExtra("key_video_dir");
        File dir = new File(Environment.getExternalStorageDirectory(),
                dirName != null ? dirName : "");
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent data = intent.getParcelableExtra("com.record.data.intent");
            if (manager != null && data != null) {
                projection = manager.getMediaProjection(
                        intent.getIntExtra("com.record.result", 0), data);
            }
            if (projection == null) {
                Log.w(TAG, "no media projection, not recording");
                return;
            }
            dir.mkdirs();
            File file = new File(dir, System.currentTimeMillis() + ".mp4");
            recorder = new MediaRecorder();
            if (audio) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audio) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setVideoSize(width, height);
            if (bitrate > 0) {
                recorder.setVideoEncodingBitRate(bitrate);
            }
            recorder.setVideoFrameRate(30);
            recorder.prepare();
            projection.registerCallback(new MediaProjection.Callback() {
            }, new Handler(Looper.getMainLooper()));
            virtualDisplay = projection.createVirtualDisplay(TAG, width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
            recorder.start();
            Log.i(TAG, "recording " + width + "x" + height + " to " + file);
        } catch (Exception e) {
            Log.w(TAG, "recorder failed, not recording", e);
            release();
        }
    }

    /** Stops and frees the recorder, the virtual display and the projection. */
    private void release() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "recorder was not recording: " + e);
            }
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        stopForeground(true);
        sendBroadcast(new Intent("com.record.complete"));
        super.onDestroy();
    }
}
