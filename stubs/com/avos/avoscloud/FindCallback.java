// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

import java.util.List;

/**
 * Receives the rows of a query on the main thread; the list is null when the query failed.
 */
public abstract class FindCallback<T extends AVObject> {

    public abstract void done(List<T> list, AVException e);
}
