// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A row of the "_User" table. Passwords are kept apart from the row, for login only.
 */
public class AVUser extends AVObject implements Parcelable {

    /** Password by user id, guarded by CloudStore.LOCK. */
    private static final Map<String, String> PASSWORDS = new HashMap<>();

    /**
     * Kept only in memory, so it is null again once the process restarts, unlike the SDK, which
     * keeps the logged-in user on disk.
     */
    private static volatile AVUser currentUser;

    private String password;

    public AVUser() {
        super(CloudStore.USERS);
    }

    public static AVUser getCurrentUser() {
        return currentUser;
    }

    public static void logOut() {
        currentUser = null;
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<>(CloudStore.USERS);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stores a new user and makes it the current user. An empty or taken username, or an empty
     * password, is refused.
     */
    public void signUpInBackground(final SignUpCallback callback) {
        // The checks and the save run at once on the calling thread, not in the background as in
        // the SDK; only the callback is posted to the main thread.
        CloudStore.runThenPost(this::signUp, callback == null ? null : callback::done);
    }

    private void signUp() throws AVException {
        String name = getUsername();
        if (name == null || name.isEmpty()) {
            throw new AVException(200, "Username is missing or empty.");
        }
        if (password == null || password.isEmpty()) {
            throw new AVException(201, "Password is missing or empty.");
        }
        synchronized (CloudStore.LOCK) {
            if (findByName(name) != null) {
                throw new AVException(202, "Username has already been taken.");
            }
            saveNow();
            PASSWORDS.put(objectId, password);
        }
        password = null;
        currentUser = this;
    }

    /**
     * Makes the user with this name and password the current user; an unknown name or a wrong
     * password is refused and leaves the current user as it was.
     */
    public static void logInInBackground(String username, String password,
            final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        synchronized (CloudStore.LOCK) {
            CloudStore.Row row = username == null ? null : findByName(username);
            if (row == null) {
                error = new AVException(211, "Could not find user.");
            } else if (!Objects.equals(PASSWORDS.get(row.id), password)) {
                error = new AVException(210, "The username and password mismatch.");
            } else {
                user = (AVUser) CloudStore.load(CloudStore.USERS, row);
                currentUser = user;
            }
        }
        final AVUser result = user;
        final AVException failure = error;
        CloudStore.post(() -> {
            if (callback != null) {
                callback.done(result, failure);
            }
        });
    }

    private static CloudStore.Row findByName(String username) {
        for (CloudStore.Row row : CloudStore.table(CloudStore.USERS).values()) {
            if (username.equals(row.fields.get("username"))) {
                return row;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the id and username; reading back loads the stored user when the id is known.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getObjectId());
        parcel.writeString(getUsername());
    }

    public static final Parcelable.Creator<AVUser> CREATOR = new Parcelable.Creator<AVUser>() {
        public AVUser createFromParcel(Parcel parcel) {
            String id = parcel.readString();
            String username = parcel.readString();
            AVUser user = new AVUser();
            synchronized (CloudStore.LOCK) {
                CloudStore.Row row = CloudStore.row(CloudStore.USERS, id);
                if (row != null) {
                    user.fill(row);
                    return user;
                }
            }
            user.objectId = id;
            user.data.put("username", username);
            return user;
        }

        public AVUser[] newArray(int size) {
            return new AVUser[size];
        }
    };
}
