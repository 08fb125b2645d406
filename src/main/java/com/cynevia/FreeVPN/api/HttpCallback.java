package com.cynevia.FreeVPN.api;

import org.json.JSONObject;

import a.a.a.a.e_2;

/**
 * Answers of ApiClient, on the main thread: a for a success or a failure. b delivers a success.
 */
public class HttpCallback {
    public void a(int statusCode, e_2[] headers, JSONObject response) {
    }

    public void a(int statusCode, Throwable throwable) {
    }

    public void b(int statusCode, e_2[] headers, JSONObject response) {
        a(statusCode, headers, response);
    }
}
