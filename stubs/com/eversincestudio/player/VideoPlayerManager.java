// Stand-in for the maker's video player library (VideoPlayerManager). A plain stand-in for this
// build.
package com.eversincestudio.player;

import java.lang.ref.WeakReference;

/**
 * Keeps the player that last started, so it can be stopped from anywhere.
 */
public class VideoPlayerManager {

    /** Weak, so a finished activity is not held on to. */
    private static WeakReference<JCVideoPlayerStandard> current;

    private VideoPlayerManager() {
    }

    static void setCurrent(JCVideoPlayerStandard player) {
        current = new WeakReference<>(player);
    }

    /**
     * Stops the player that last started, if any, and forgets it.
     */
    public static void releaseAllVideos() {
        JCVideoPlayerStandard player = current != null ? current.get() : null;
        current = null;
        if (player != null) {
            player.stopPlayback();
        }
    }
}
