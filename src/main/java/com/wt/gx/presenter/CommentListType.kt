/*
 * Gson type token carrying the generic List<CommentResp> type for deserialization.
 */
package com.wt.gx.presenter

import com.google.gson.reflect.TypeToken
import com.wt.gx.http.bean.CommentResp

internal class CommentListType : TypeToken<List<CommentResp>>()
