package com.brametra.webserver;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.brametra.videocpature.AppTest;
import com.brametra.videocpature.GamersHomeActivity;
import com.brametra.videocpature.WebServiceAct;
import com.eversince.gamers.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class WebServerTest extends AppTest {

    /**
     * Set by openFileManager. Destroying it is how each test makes the server stop.
     */
    private ServiceController<HTTPService> service;

    /** Opens the web file manager from the home menu and starts HTTPService as the screen asks. */
    private WebServiceAct openFileManager() {
        GamersHomeActivity home = startHome();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_manage_file));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebServiceAct.class.getName(), intent.getComponent().getClassName());
        WebServiceAct screen = Robolectric.buildActivity(WebServiceAct.class, intent).setup().get();
        // Robolectric records startService calls without running them, so the service is created
        // and given its start command here. startCommand(0, 1) passes no flags and start id 1.
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(HTTPService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(HTTPService.class, started).create().startCommand(0, 1);
        idle();
        return screen;
    }

    private static HttpURLConnection get(String path) throws IOException {
        // The port is read on every call, so the URL follows the server the service started. The 3
        // s connect and 5 s read timeouts make a dead server fail the test instead of hanging it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerUtils.getServerPort() + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        return c;
    }

    /**
     * Reads the whole response body. getInputStream throws for error codes such as 404, so this is
     * used only on answers expected to succeed.
     */
    private static byte[] body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Loops until read returns -1 at the end of the stream, 8 KiB at a time, so the
            // 100,000-byte file takes many reads.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Job 15: the screen shows the Wi-Fi address with the port, and the server lists and sends the recordings until the service stops. */
    @Test
    public void servesRecordingsWhileServiceRuns() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A fake Wi-Fi address, which the screen must show together with the server port.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        File dir = saveDir();
        dir.mkdirs();
        // 100,000 bytes of the pattern i*31 cut to a byte, so a short, padded or reordered
        // transfer breaks assertArrayEquals. For example, byte 9 is 279, stored as 23.
        byte[] first = new byte[100000];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) (i * 31);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "first.mp4"))) {
            out.write(first);
        }
        // A second, tiny file checks that the listing holds every recording in the folder, not
        // just one.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "second.mp4"))) {
            out.write(new byte[]{1, 2, 3});
        }

        WebServiceAct screen = openFileManager();
        try {
            int port = ServerUtils.getServerPort();
            // A positive port shows the server bound one before the address text is compared.
            assertTrue(port > 0);
            assertEquals("http://192.168.1.5:" + port,
                    ((TextView) screen.findViewById(R.id.ip_address)).getText().toString());

            HttpURLConnection list = get("/");
            assertEquals(200, list.getResponseCode());
            String page = new String(body(list), StandardCharsets.UTF_8);
            // The page is passed as the message so a failure prints what the server listed.
            assertTrue(page, page.contains("<a href=\"/first.mp4\">first.mp4</a>"));
            assertTrue(page, page.contains("<a href=\"/second.mp4\">second.mp4</a>"));

            assertArrayEquals(first, body(get("/first.mp4")));
            // A name not in the folder gives 404. Only the response code is read, since
            // getInputStream would throw.
            assertEquals(404, get("/nothing.mp4").getResponseCode());
        } finally {
            // Destroying the service stops the server. It is done in finally so a failed assertion
            // doesn't leave it listening.
            service.destroy();
        }
        // After destroy, the same request must fail with an IOException, such as a refused
        // connection. Any response at all means the server is still up.
        try {
            get("/").getResponseCode();
            fail("server still answers after the service was destroyed");
        } catch (IOException expected) {
        }
    }

    /** Rule: without a Wi-Fi address the server address is the relaunch hint, shown on the screen without a port. */
    @Test
    public void noWifiShowsRelaunchHint() {
        // A WifiInfo with no address set, so ServerUtils finds none.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        // Checked before the screen opens. The hint comes from ServerUtils alone, and the screen
        // shows it as is, with no port appended.
        assertEquals("Relaunch with WiFi", ServerUtils.getServerAddress(app));

        WebServiceAct screen = openFileManager();
        try {
            assertEquals("Relaunch with WiFi",
                    ((TextView) screen.findViewById(R.id.ip_address)).getText().toString());
        } finally {
            service.destroy();
        }
    }
}
