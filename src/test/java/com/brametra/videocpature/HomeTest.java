/*
 * Robolectric tests for the welcome screen and the home screen. The welcome tests run the
 * permission flow: with nothing denied it opens home and finishes, and with a denial it shows one
 * reason dialog per refused permission. The home tests check the layout: title, tabs, drawer
 * header, ad and toolbar actions. They then press drawer items and read the result from
 * Robolectric shadows: the next started activity, the latest dialog or the latest toast. Each test
 * starts its own activity, through Robolectric or the inherited startHome(), so no state passes
 * between tests apart from what the inherited setup provides.
 */
package com.brametra.videocpature;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eversince.gamers.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    /** Job 1: with every permission granted the welcome screen opens home and closes. */
    @Test
    public void welcomeOpensHome() {
        // setupActivity drives the activity through create, start and resume, so InitAct's
        // start-up decision has already been made when the assertions run.
        InitAct init = Robolectric.setupActivity(InitAct.class);
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(GamersHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(init.isFinishing());
    }

    /** Job 1 rule: a denied permission shows its reason, and OK closes the app. */
    @Test
    public void deniedPermissionShowsReason() {
        // The denial is set on the application shadow before the activity is built, so InitAct
        // finds the permission missing and asks for it instead of going straight home.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        InitAct init = Robolectric.setupActivity(InitAct.class);
        assertEquals(1001, shadowOf(init).getLastRequestedPermission().requestCode);
        // Takes any intent started during setup off the queue, so the later null check sees only
        // what the denial result starts.
        shadowOf(init).getNextStartedActivity();
        // The system permission screen never appears under Robolectric, so the result is passed in
        // by hand, with both permissions denied under the same request code that was asserted.
        init.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.disk_per), shadowOf(dialog).getMessage());
        // One dialog is shown per denied permission, in the order of the permissions array: the
        // audio reason is first at index 0 and the disk reason is the latest.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.audio_per),
                shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)).getMessage());
        // While the reason dialogs are open nothing is started, so home must not open after a
        // denial.
        assertEquals(null, shadowOf(init).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(init.isFinishing());
    }

    /** Job 2: toolbar, two tabs with icons, drawer with login state, banner ad and both menus. */
    @Test
    public void homeShowsTabsDrawerAdAndMenus() {
        GamersHomeActivity home = startHome();
        assertEquals(app.getString(R.string.app_name), home.getSupportActionBar().getTitle());
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // Both tabs must carry an icon; a tab with text only fails here.
        assertTrue(tabs.getTabAt(0).getIcon() != null && tabs.getTabAt(1).getIcon() != null);
        NavigationView nav = home.findViewById(R.id.drawer_menu);
        assertEquals(app.getString(R.string.no_login),
                ((TextView) nav.getHeaderView(0).findViewById(R.id.userInfo)).getText().toString());
        // The banner is expected as the first child of ad_container, so it has to be added at
        // index 0.
        assertTrue(((RelativeLayout) home.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);
        Menu bar = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Each listed action must be present in the toolbar menu; a null from findItem fails the
        // assertion.
        for (int id : new int[]{R.id.action_record, R.id.action_manage_file, R.id.action_settings,
                R.id.action_donate, R.id.action_about}) {
            assertTrue(bar.findItem(id) != null);
        }

        DrawerLayout drawer = home.findViewById(R.id.drawer);
        drawer.openDrawer(Gravity.START);
        idle();
        // performIdentifierAction with flags 0 fires the item's selection handling the same way a
        // tap does, while the drawer is open.
        nav.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        // Choosing an item must close the drawer as well as start the settings screen.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(PreferenceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 16: About opens from the drawer, shows the name and version, and the up arrow closes it. */
    @Test
    public void aboutShowsNameAndVersion() {
        GamersHomeActivity home = startHome();
        selectDrawerItem(home, R.id.action_about);
        // AboutActivity is built from the exact intent that home started, so it receives whatever
        // extras home put into it.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        String shown = textOf(about.get().getWindow().getDecorView());
        // The collected text is passed as the failure message, so a failing run prints what the
        // screen actually showed.
        assertTrue(shown, shown.contains(app.getString(R.string.app_name)) && shown.contains("1.0"));
        // A RoboMenuItem with android.R.id.home stands for the up arrow in the action bar.
        about.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.get().isFinishing());
    }

    /** Job 17: Donate offers the donation and tells that the unpaid purchase did not go through. */
    @Test
    public void donateAnswersUnpaid() {
        GamersHomeActivity home = startHome();
        selectDrawerItem(home, R.id.action_donate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.donate_msg), shadowOf(dialog).getMessage());
        // Confirming the donation goes on to a purchase that is not completed under test, and the
        // failure is reported as a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.donate_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Job 18: Rate opens the store page, and the web page when no store app is there. */
    @Test
    public void rateOpensStoreOrWebPage() {
        GamersHomeActivity home = startHome();
        selectDrawerItem(home, R.id.action_grade);
        // Robolectric is not yet checking activities, so any intent counts as handled and the
        // store URI is started as it is.
        assertEquals("market://details?id=com.eversince.gamers",
                shadowOf(home).getNextStartedActivity().getDataString());

        // Once checkActivities is on, an intent that nothing resolves fails when it is started.
        // Only the web intent is given a handler below, so the store intent now fails and home has
        // to fall back to the web page.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.eversince.gamers"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        selectDrawerItem(home, R.id.action_grade);
        assertEquals(web.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());
    }

    /**
     * Fires a drawer item by id without opening the drawer, then lets the posted work run through
     * idle().
     */
    private static void selectDrawerItem(GamersHomeActivity home, int id) {
        NavigationView nav = home.findViewById(R.id.drawer_menu);
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** All the text that a view tree shows. */
    static String textOf(android.view.View view) {
        // Walks the tree depth first. A TextView, including subclasses such as Button, gives its
        // text plus a newline and its children are not visited. Views that are neither text nor
        // groups give an empty string. For example, a group holding TextViews "A" and "B" yields
        // "A\nB\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(textOf(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
