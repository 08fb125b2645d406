package com.cynevia.FreeVPN.api;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Answers of ApiClient, on the main thread. deliverSuccess hands a success to onSuccess.
 */
public class HttpCallback {
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onFailure(int statusCode, Throwable throwable) {
    }

    public void deliverSuccess(int statusCode, Header[] headers, JSONObject response) {
        onSuccess(statusCode, headers, response);
    }
}
