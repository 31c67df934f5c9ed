/*
 * Plays one video full screen from the path extra of its Intent and closes when playback
 * completes. onCreate picks landscape when width exceeds height, turns the path into a URL, sets
 * up the player with this activity as its event listener and starts playback; onEvent finishes on
 * the completion event. Pausing or pressing Back releases every video held by VideoPlayerManager.
 */
package com.brametra.videocpature;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.analytics.agent.EventReporter;
import com.eversince.gamers.R;
import com.eversincestudio.player.JCVideoPlayerStandard;
import com.eversincestudio.player.JcUserAction;
import com.eversincestudio.player.VideoPlayerManager;

import java.io.File;

public class VideoPlayActivity extends BaseActivity implements JcUserAction {

    private String videoPath;
    JCVideoPlayerStandard player;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_detail);
        player=(JCVideoPlayerStandard)findViewById(R.id.player);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent()!=null){
            videoPath = getIntent().getStringExtra("path");
            String width = getIntent().getStringExtra("width");
            String height = getIntent().getStringExtra("height");
            // Width and height arrive as strings; landscape is forced only when both are present
            // and width is larger, for example "1920" against "1080", and otherwise the default
            // orientation stays. A non-numeric value makes parseInt throw NumberFormatException.
            if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                if (Integer.parseInt(width) > Integer.parseInt(height)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            // A path starting with http is played as given; anything else is treated as a local
            // file path and turned into a file URI.
            if (videoPath.startsWith("http")) {
                player.setUp(videoPath, 2);
            } else {
                // 其它地址，按本地文件播放
                Uri fileUrl = Uri.fromFile(new File(videoPath));
                player.setUp(fileUrl.toString(), 2);
            }

            player.setJcUserAction(this);
            player.startPlayback();
        }

    }


    /**
     * 播放器事件回调，收到事件 103 时关闭页面
     *
     * @param state 事件类型
     * @param url   播放url
     */
    @Override
    public void onEvent(int state, String url, int extra, Object... ob) {
        if (state == JCVideoPlayerStandard.EVENT_COMPLETE) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause stops playback whenever the screen leaves the foreground, not only on
        // Back.
        VideoPlayerManager.releaseAllVideos();
        EventReporter.onPageEnd("VideoPlayActivity");
    }

    @Override
    public void onBackPressed() {
        VideoPlayerManager.releaseAllVideos();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventReporter.onPageStart("VideoPlayActivity");
    }
}
