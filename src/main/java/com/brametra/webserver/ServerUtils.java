/*
 * Static helpers for the web server: the device's WiFi address as an http URL, text read as UTF-8
 * from raw resources or streams, and the path of the app's save directory on external storage.
 */
package com.brametra.webserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.eversince.gamers.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class ServerUtils {

    /**
     * Nothing here assigns it, so it stays 0 until some code sets it directly.
     */
    public static int serverPort;

    public static int getServerPort() {
        return serverPort;
    }

    // get WiFi IP Address
    public static String getServerAddress(Context context) {

        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiMgr.getConnectionInfo().getIpAddress();

        // An address of 0 means the device has no WiFi IP, so a message is returned in place of a
        // URL.
        if(ip == 0)
            return "Relaunch with WiFi";

        return"http://"+(ip & 0xFF)+"."+((ip >> 8 ) & 0xFF)+"."+((ip >> 16 ) & 0xFF)+"."+( ip >> 24 & 0xFF );
    }

    //read file form R.raw
    public static String readRawResource(Context ctx, int resId) {
        return readStream(ctx.getResources().openRawResource(resId));
    }

    // read InputStream of file
    public static String readStream(InputStream is) {

        // A null stream yields an empty string, and a read error yields whatever was read before
        // it; the stream is closed in either case.
        String content = "";
        if (is != null) {

            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            content = writer.toString();
        }

        return content;
    }
    //path of the app's save directory on external storage
    public static String getSaveDirPath(Context ctx){
        // The returned path has no trailing slash.
        return Environment.getExternalStorageDirectory().getPath()+"/"
                +ctx.getResources().getString(R.string.save_dir);
    }

}
