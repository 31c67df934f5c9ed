/*
 * Runs a NanoHTTPD server through the nested Server class, whose serve calls back into
 * HttpServer.serve. GET "/" is answered with an HTML list of the save folder's .mp4 files, GET
 * "/name" with that file's bytes, and anything else with 404. start reuses a live server or opens
 * a new one, first on 8080 and then on any free port. It stores the port in ServerUtils.serverPort
 * and publishes the address in an ongoing notification and a package-restricted "LOCAL_UPDATE"
 * broadcast. stop shuts the server down, so the next start opens a fresh one.
 */
package com.brametra.webserver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.eversince.gamers.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * Serves the recorded videos over WiFi. "/" lists the .mp4 files of the save folder, and
 * "/NAME" sends one of them. The listening itself is done by NanoHTTPD.
 */
public class HttpServer {

    private static final String TAG = "HttpServer";

    /** The port tried first. When it is taken, any free port is used. */
    private static final int DEFAULT_PORT = 8080;

    /**
     * The same id is used on every start, so the notification is replaced rather than stacked.
     */
    static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager notificationManager;

    /**
     * Null before the first start and after stop; start also checks isAlive, so a server that died
     * is replaced.
     */
    private Server server;

    public HttpServer(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    /**
     * Starts listening unless it already does, then shows the address in notification 1 and
     * in a "LOCAL_UPDATE" broadcast. Errors are logged, never thrown.
     */
    public void start() {
        if (server == null || !server.isAlive()) {
            server = listen(DEFAULT_PORT);
            if (server == null) {
                // Port 0 lets the system pick a free port, and the chosen one is read back with
                // getListeningPort.
                server = listen(0);
            }
            if (server == null) {
                Log.e(TAG, "could not listen on any port");
                return;
            }
            ServerUtils.serverPort = server.getListeningPort();
        }

        // A real address gets the port; the "Relaunch with WiFi" text is shown as it is.
        String address = ServerUtils.getServerAddress(context);
        if (address.startsWith("http")) {
            // With port 8080, an address starting with http gains the suffix ":8080".
            address = address + ":" + ServerUtils.serverPort;
        }
        showNotification(address);

        Intent intent = new Intent("LOCAL_UPDATE");
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("ip", address);
        context.sendBroadcast(intent);
    }

    /**
     * Stops listening.
     */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Returns a started server on the port, or null when it cannot listen there. */
    private Server listen(int port) {
        Server s = new Server(port);
        try {
            s.start();
            return s;
        } catch (IOException e) {
            Log.w(TAG, "cannot listen on port " + port, e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private void showNotification(String address) {
        // Without a NotificationManager, only the broadcast announces the address.
        if (notificationManager == null) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.web_server_title))
                .setContentText(address)
                .setOngoing(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Answers one request; runs on a NanoHTTPD thread. */
    private Response serve(IHTTPSession session) {
        // NanoHTTPD has already decoded the %-escapes in the uri.
        String uri = session.getUri();
        if (session.getMethod() == NanoHTTPD.Method.GET && uri != null && uri.startsWith("/")) {
            File dir = new File(ServerUtils.getSaveDirPath(context));
            if (uri.equals("/")) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK,
                        "text/html; charset=utf-8", fileListPage(dir));
            }
            String name = uri.substring(1);
            File file = new File(dir, name);
            // Only a plain file directly in the save folder is sent, always labeled video/mp4 with
            // its full length. A name containing '/' or naming no file falls through to the 404.
            if (name.indexOf('/') < 0 && file.isFile()) {
                try {
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "video/mp4",
                            new FileInputStream(file), file.length());
                } catch (IOException e) {
                    // A read failure is logged and also ends in the 404 below.
                    Log.w(TAG, "cannot read " + file, e);
                }
            }
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND,
                NanoHTTPD.MIME_PLAINTEXT, "Not Found");
    }

    /** The file_list page with one link per .mp4 file in the folder, sorted by name. */
    private String fileListPage(File dir) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The extension check ignores case, so ".MP4" files are listed too, and folders
                // are skipped.
                if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".mp4")) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);

        StringBuilder list = new StringBuilder();
        for (String name : names) {
            // The href is URL-encoded and the visible text HTML-escaped. A name such as "a
            // b&c.mp4" links to "/a%20b%26c.mp4" and shows as "a b&amp;c.mp4".
            list.append("<li><a href=\"/").append(Uri.encode(name)).append("\">")
                    .append(TextUtils.htmlEncode(name)).append("</a></li>\n");
        }
        String page = ServerUtils.readRawResource(context, R.raw.file_list);
        // Every "%s" in the raw file_list page is replaced by the list items. A folder that cannot
        // be listed gives an empty list.
        return page.replace("%s", list.toString());
    }

    /** The NanoHTTPD server on one port; requests go to HttpServer.serve. */
    private class Server extends NanoHTTPD {

        Server(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            return HttpServer.this.serve(session);
        }
    }
}
