/*
 * Smoke-runs the home screen rather than testing a rule. startHome from AppTest gives the
 * activity, and its tabs, drawer header and toolbar menu are read and printed to standard output.
 * The laid-out window is then drawn into a PNG. The only assertion comes last, so the printout and
 * picture are written before it can fail.
 */
package com.brametra.videocpature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.eversince.gamers.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The start: the host's part of launching the app. It opens the launcher activity with the
 * permissions granted, follows it to the home screen, prints what that screen shows and writes
 * a picture of it to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        GamersHomeActivity home = startHome();
        TabLayout tabs = home.findViewById(R.id.tabs);
        NavigationView drawer = home.findViewById(R.id.drawer_menu);
        Menu options = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();

        System.out.println("Title: " + home.getSupportActionBar().getTitle());
        System.out.println("Tabs: " + tabs.getTabCount() + " (icons: "
                + (tabs.getTabAt(0).getIcon() != null) + ", " + (tabs.getTabAt(1).getIcon() != null) + ")");
        TextView header = drawer.getHeaderView(0).findViewById(R.id.userInfo);
        System.out.println("Drawer header: " + header.getText());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            // The separator is skipped before the first item, so three titles print as "A, B, C".
            items.append(i == 0 ? "" : ", ").append(options.getItem(i).getTitle());
        }
        System.out.println("Menu: " + items);

        View root = home.getWindow().getDecorView().getRootView();
        // The decor view's size comes from layout, so the bitmap matches the window, and ARGB_8888
        // keeps alpha. With GraphicsMode NATIVE, Robolectric draws real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist or this throws
        // FileNotFoundException. Try-with-resources closes the stream either way.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(2, tabs.getTabCount());
    }
}
