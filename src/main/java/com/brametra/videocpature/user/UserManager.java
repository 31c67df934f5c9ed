/*
 * Wraps the AVOS Cloud user API in a process-wide singleton that handles registration, login,
 * logout and a local cache of the ids the current user has liked. Registration and login check the
 * Credentials, run the server call in the background, report through the nested Callback and send
 * a local broadcast on success. syncLikes fills the cache from the server's "mylikes" field,
 * addLike writes to the server and then to the cache, isLiked reads only the cache, and logout
 * empties it. A like shows up in isLiked only after its save completes.
 */
package com.brametra.videocpature.user;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.analytics.agent.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager {

	private static UserManager instance = null;

	private Context context;

    /**
     * Cache of liked ids: syncLikes and addLike append to it, logout empties it, and isLiked
     * queries it without contacting the server.
     */
    private ArrayList<String> likedIds;

	private UserManager(Context context) {
		this.context = context;
		likedIds = new ArrayList<String>();
	}

	/**
	 * Created on the first call; the Context from that first call is kept for broadcasts and
	 * analytics events, and contexts passed later are ignored.
	 */
	public static UserManager getInstance(Context context) {
		if (instance == null) {
			synchronized (UserManager.class) {
				if (instance == null) {
					instance = new UserManager(context);
				}
			}
		}
		return instance;
	}

    public void syncLikes() {
        // Does nothing when no user is signed in.
        if (AVUser.getCurrentUser() != null) {
            AVQuery<AVUser> query = AVUser.getQuery();
            // Queries the user table for the current user's own row and asks for the mylikes field
            // to be included with it.
            query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
            query.include("mylikes");
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    // Ids are added only when the query succeeded, returned a row and that row has
                    // a mylikes value; otherwise the cache is left as it was.
                    if (e == null && list.size() > 0 && list.get(0).get("mylikes") != null) {
                        likedIds.addAll((ArrayList<String>)list.get(0).get("mylikes"));
                    }

                }
            });
        }

    }

	public void register(Credentials credentials, final Callback callback) {
		// Returns without calling the callback when credentials are null or either field is empty.
		if (credentials == null || TextUtils.isEmpty(credentials.getUsername()) || TextUtils.isEmpty(credentials.getPassword())) {
			return;
		}
		AVUser user = new AVUser();
		user.setUsername(credentials.getUsername());
		user.setPassword(credentials.getPassword());
		user.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(AVException e) {
				// On failure the server message goes to onError and is logged as an
				// event_register_fail analytics event under the key "error".
				if (e != null) {
					if (callback != null) {
						callback.onError(e.getMessage());
					}
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("error", e.getMessage());
                    EventReporter.onEvent(context, "event_register_fail", params);
				} else {
					if (callback != null) {
						callback.onSuccess();
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.eversince.gamer.register"));
					}
				}
			}
		});
	}

    /**
     * Does nothing, and never calls back, when no user is signed in.
     */
    public void addLike(String likeId, final Callback callback) {
        if (AVUser.getCurrentUser() != null) {
            // addUnique puts the id into the user's mylikes array only if it is not already there;
            // the save below sends the change, and the local cache is updated only after that save
            // succeeds.
            AVUser.getCurrentUser().addUnique("mylikes", likeId);
            AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null && likedIds != null) {
                        likedIds.add(likeId);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                    }
                }
            });
        }

    }

    public boolean isLiked(String likeId) {
        return likedIds != null && likedIds.contains(likeId);
    }


	public void login(Credentials credentials, final Callback callback) {
		if (credentials == null || TextUtils.isEmpty(credentials.getUsername()) || TextUtils.isEmpty(credentials.getPassword())) {
			return;
		}
		// A successful login makes AVUser.getCurrentUser return this user, which isLoggedIn,
		// getUsername and the like methods depend on.
		AVUser.logInInBackground(credentials.getUsername(), credentials.getPassword(), new LogInCallback<AVUser>() {
			@Override
			public void done(AVUser user, AVException e) {
				if (e != null) {
					if (callback != null) {
						callback.onError(e.getMessage());
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("error", e.getMessage());
                        EventReporter.onEvent(context, "event_login_fail", params);
					}
				} else {
					if (callback != null) {
						callback.onSuccess();
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.eversince.gamer.login"));
					}
				}
			}
		});
	}

	public boolean isLoggedIn() {
		return AVUser.getCurrentUser() != null;
	}

	/**
	 * Calls getUsername on the current user directly, so a user must be signed in; check
	 * isLoggedIn first.
	 */
	public String getUsername() {
		return AVUser.getCurrentUser().getUsername();
	}

	public void logout() {
		// Ends the session, then empties the liked-id cache so that a later user does not inherit
		// these likes, then broadcasts the logout.
		AVUser.logOut();
		likedIds.clear();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.eversince.gamer.logout"));
	}

	/**
	 * Result listener for register, login and addLike; onError receives the server exception's
	 * message.
	 */
	public static interface Callback {
		void onSuccess();

		void onError(String message);
	}
}
