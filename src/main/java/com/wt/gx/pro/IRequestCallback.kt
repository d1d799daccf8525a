package com.wt.gx.pro

import org.json.JSONException

interface IRequestCallback : IProCallback {
    fun onRequestError(response: String)
    /**
     * Implementations may throw JSONException while parsing, so callers should catch it.
     */
    @Throws(JSONException::class)
    fun onRequestSuccess(msg:String,response: String)
    fun onRequestFinish()
}
