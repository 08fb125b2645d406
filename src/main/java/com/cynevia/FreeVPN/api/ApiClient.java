/*
 * Sends form POSTs to a fixed panel base address plus a path, and hands the parsed JSON answer, or
 * the failure, to an HttpCallback. Each request writes the params' form entity as the body, reads
 * the whole response as one JSON object and collects the response headers. The callback is then
 * posted to a main-looper Handler, whichever thread ran the request.
 */
package com.cynevia.FreeVPN.api;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

public class ApiClient {
    private static final String PANEL_URL = "http://panel.example/vpnweb/usavpn/";

    /**
     * Posts params as a form to the panel's path. With async the request runs on its own thread;
     * the callback always runs on the main thread.
     */
    public static void post(final String path, final RequestParams params, boolean async, final HttpCallback callback) {
        // Because the Handler is bound to the main looper, callbacks run on the main thread even
        // when async is false and the request runs on a worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // Stays 0 when the request fails before a response code is read, for example on a
                // connect timeout, so onFailure then receives 0.
                int statusCode = 0;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(PANEL_URL + path).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    params.getEntity(null).writeTo(out);
                    out.close();
                    statusCode = conn.getResponseCode();
                    // The \A delimiter makes Scanner return the whole stream as one token. A
                    // status of 400 or more makes getInputStream throw, an empty body makes next
                    // throw, and a body that is not JSON makes JSONObject throw. All of these
                    // reach the catch after the status is read, so a 500 answer arrives as
                    // onFailure(500, e).
                    final JSONObject response = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    final List<Header> headers = new ArrayList<>();
                    for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                        // The status line is listed under a null name.
                        if (header.getKey() == null) {
                            continue;
                        }
                        for (String value : header.getValue()) {
                            headers.add(new BasicHeader(header.getKey(), value));
                        }
                    }
                    // statusCode is reassigned above, so a final copy is needed for the anonymous
                    // Runnable.
                    final int status = statusCode;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(status, headers.toArray(new Header[0]), response);
                        }
                    });
                } catch (final Exception e) {
                    final int status = statusCode;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(status, e);
                        }
                    });
                }
            }
        };
        if (async) {
            new Thread(request).start();
        } else {
            // This runs on the caller's thread, but the callback still arrives later through the
            // Handler, never before post returns.
            request.run();
        }
    }
}
