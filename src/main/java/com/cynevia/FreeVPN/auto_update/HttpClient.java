/*
 * A plain GET helper with 10-second connect and read timeouts that returns the response body as a
 * single string.
 */
package com.cynevia.FreeVPN.auto_update;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

class HttpClient {
    /**
     * The body of a GET, or null when there is none.
     */
    static String get(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            // The \A delimiter makes the whole stream one token, so an empty body has no token and
            // gives null. An IOException, which includes error statuses thrown by getInputStream,
            // is logged and also gives null.
            return scanner.hasNext() ? scanner.next() : null;
        } catch (IOException e) {
            Log.e("HttpClient", e.toString());
            return null;
        }
    }
}
