// Stand-in for the maker's video player library (JcUserAction). A plain stand-in for this build.
package com.eversincestudio.player;

/**
 * Receives player events. Event 103 means the video played to its end.
 */
public interface JcUserAction {

    /**
     * @param type    event type
     * @param url     the url being played
     * @param screen  the screen mode given to setUp
     * @param objects extra values, none in this build
     */
    void onEvent(int type, String url, int screen, Object... objects);
}
