package com.cynevia.FreeVPN.api;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Answers of ApiClient, on the main thread.
 */
public class HttpCallback {
    /**
     * Both do nothing; subclasses override only the answers they need.
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onFailure(int statusCode, Throwable throwable) {
    }
}
