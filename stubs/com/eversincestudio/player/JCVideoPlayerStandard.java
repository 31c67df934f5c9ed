// Stand-in for the maker's video player library (JCVideoPlayerStandard). A plain stand-in for
// this build: it hands the playing on to a platform VideoView held as its only child.
package com.eversincestudio.player;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Player view. setUp gives the url, startPlayback plays it, and the end of the video is
 * reported to the JcUserAction as event 103.
 */
public class JCVideoPlayerStandard extends FrameLayout {

    /** Event sent when the video has played to its end. */
    public static final int EVENT_COMPLETE = 103;

    private static final String TAG = "JCVideoPlayerStandard";

    private final VideoView videoView;
    private String url;
    private int screen;
    private JcUserAction jcUserAction;

    public JCVideoPlayerStandard(Context context) {
        this(context, null);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (jcUserAction != null) {
                    jcUserAction.onEvent(EVENT_COMPLETE, url, screen);
                }
            }
        });
    }

    /**
     * Sets the url to play and the screen mode, which is passed back with each event.
     */
    public void setUp(String url, int screen) {
        this.url = url;
        this.screen = screen;
    }

    public void setJcUserAction(JcUserAction jcUserAction) {
        this.jcUserAction = jcUserAction;
    }

    /**
     * Plays the url given to setUp. Whatever played before is stopped first.
     */
    public void startPlayback() {
        if (url == null) {
            Log.w(TAG, "startPlayback without setUp");
            return;
        }
        VideoPlayerManager.releaseAllVideos();
        VideoPlayerManager.setCurrent(this);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    /** Stops the VideoView; used by VideoPlayerManager. */
    void stopPlayback() {
        videoView.stopPlayback();
    }
}
