// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

/**
 * Told on the main thread that a sign-up finished; the exception is null on success.
 */
public abstract class SignUpCallback {

    public abstract void done(AVException e);
}
