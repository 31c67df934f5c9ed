// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

/**
 * Receives upload progress on the main thread, as a percentage from 0 to 100.
 */
public abstract class ProgressCallback {

    public abstract void done(Integer percent);
}
