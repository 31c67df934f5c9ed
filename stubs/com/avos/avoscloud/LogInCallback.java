// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

/**
 * Receives the logged-in user on the main thread, or null and the reason it failed.
 */
public abstract class LogInCallback<T extends AVUser> {

    public abstract void done(T user, AVException e);
}
