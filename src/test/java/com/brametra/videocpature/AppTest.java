/*
 * Base class for the app's Robolectric tests. Before each test it nulls, in each listed class,
 * every static field whose type is that class itself. It then logs out, empties the static TABLES
 * map of CloudStore and PASSWORDS map of AVUser, and grants storage and audio permissions.
 * Subclasses use idle to run posted work, startHome to reach the home activity through the
 * launcher, and saveDir to find the recordings folder.
 */
package com.brametra.videocpature;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.avos.avoscloud.AVUser;
import com.brametra.videocpature.database.UploadInfoDao;
import com.brametra.videocpature.device.DeviceInfo;
import com.brametra.videocpature.user.UserManager;
import com.eversince.gamers.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test from a fresh app: the app's singletons and the backend stand-in's tables are
 * cleared, since Robolectric keeps static fields between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{UserManager.class, VideoSettings.class, UploadInfoDao.class,
                DeviceInfo.class, DonationManager.class, LocalBroadcastManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields typed as their own class are touched, so other static fields of
                // these classes keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        AVUser.logOut();
        for (String name : new String[]{"TABLES", "PASSWORDS"}) {
            // Each map name is paired with the class that declares it: TABLES in CloudStore,
            // PASSWORDS in AVUser.
            Class<?> c = Class.forName(name.equals("TABLES") ? "com.avos.avoscloud.CloudStore" : "com.avos.avoscloud.AVUser");
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Runs what the app posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The recordings folder, as HomeListFragment reads it. */
    protected File saveDir() {
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.save_dir));
    }

    /** Opens the app from its launcher activity and follows it to the home screen. */
    protected GamersHomeActivity startHome() {
        InitAct init = Robolectric.setupActivity(InitAct.class);
        Intent next = shadowOf(init).getNextStartedActivity();
        // The intent that the launcher activity started is replayed into GamersHomeActivity, so
        // home receives whatever InitAct put in it.
        GamersHomeActivity home = Robolectric.buildActivity(GamersHomeActivity.class, next).setup().get();
        idle();
        return home;
    }
}
