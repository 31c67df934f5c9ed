// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

/**
 * A stored file. Saving writes it under java.io.tmpdir/avoscloud-files, and its URL opens it
 * over HTTP from a small file server on 127.0.0.1, started with the first save.
 */
public class AVFile {

    private static FileServer server;

    private final String name;

    private final byte[] data;

    private final File source;

    private final Map<String, Object> metaData;

    private String url;

    private AVFile(String name, byte[] data, File source, String url, Map<String, Object> metaData) {
        this.name = name;
        this.data = data;
        this.source = source;
        this.url = url;
        this.metaData = metaData != null ? metaData : new HashMap<>();
    }

    /**
     * A new file holding these bytes, stored when saved.
     */
    public AVFile(String name, byte[] data) {
        this(name, data, null, null, null);
    }

    /**
     * A handle on a file already stored at this URL.
     */
    public AVFile(String name, String url, Map<String, Object> metaData) {
        this(name, null, null, url, metaData);
    }

    /**
     * A new file with the contents of a local file, copied when saved.
     */
    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath)
            throws FileNotFoundException {
        File file = absoluteLocalPath == null ? null : new File(absoluteLocalPath);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No such file: " + absoluteLocalPath);
        }
        return new AVFile(name, null, file, null, null);
    }

    /**
     * Null until the file is saved, unless it was made from a URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * No scaling server exists here, so this is the stored file's own URL.
     */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        return url;
    }

    public void saveInBackground(SaveCallback callback) {
        saveInBackground(callback, null);
    }

    /**
     * Stores the file, reporting progress up to 100, then calls back with the outcome.
     */
    public void saveInBackground(final SaveCallback callback, final ProgressCallback progress) {
        AVException error = null;
        // Unlike the SDK, whose saveInBackground works off the caller's thread, here the copy and
        // the server start run on the caller's thread before this returns. Only the progress and
        // done callbacks go through CloudStore.post.
        try {
            if (url == null) {
                store(progress);
            } else {
                report(progress, 100);
            }
        } catch (IOException e) {
            error = new AVException(-1, "File upload failed: " + e.getMessage());
        }
        final AVException result = error;
        CloudStore.post(() -> {
            if (callback != null) {
                callback.done(result);
            }
        });
    }

    private void store(ProgressCallback progress) throws IOException {
        FileServer fileServer = server();
        String safeName = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String storedName = UUID.randomUUID().toString().replace("-", "") + "-" + safeName;
        File target = new File(fileServer.dir, storedName);
        long total = source != null ? source.length() : (data != null ? data.length : 0);
        long copied = 0;
        int percent = -1;
        try (InputStream in = source != null ? new FileInputStream(source)
                : new ByteArrayInputStream(data != null ? data : new byte[0]);
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                copied += n;
                int now = total > 0 ? (int) Math.min(99, copied * 100 / total) : 0;
                if (now != percent) {
                    percent = now;
                    report(progress, percent);
                }
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        }
        report(progress, 100);
        url = "http://127.0.0.1:" + fileServer.getListeningPort() + "/" + storedName;
    }

    private static void report(final ProgressCallback progress, final int percent) {
        if (progress != null) {
            CloudStore.post(() -> progress.done(percent));
        }
    }

    /**
     * The running file server, started on first use.
     */
    private static synchronized FileServer server() throws IOException {
        if (server == null || !server.isAlive()) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "avoscloud-files");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            FileServer started = new FileServer(dir);
            started.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            server = started;
        }
        return server;
    }

    /**
     * Serves the files of one folder by name, 404 for anything else.
     */
    private static final class FileServer extends NanoHTTPD {

        final File dir;

        FileServer(File dir) {
            super("127.0.0.1", 0);
            this.dir = dir;
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            String name = uri == null ? "" : uri.replaceFirst("^/+", "");
            File file = new File(dir, name);
            if (!name.isEmpty() && !name.contains("/") && !name.contains("\\")
                    && !name.startsWith(".") && file.isFile()) {
                try {
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(name),
                            new FileInputStream(file), file.length());
                } catch (FileNotFoundException e) {
                    // Removed since the check; answered as missing below.
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
    }
}
