/*
 * Receives a request's outcome: error text, or a success message with its response, and a finish.
 */
package com.wt.gx.pro;

import org.json.JSONException;

public interface IRequestCallback extends IProCallback {
    void onRequestError(String response);
    /**
     * May throw JSONException while reading the response.
     */
    void onRequestSuccess(String msg, String response) throws JSONException;
    void onRequestFinish();
}
