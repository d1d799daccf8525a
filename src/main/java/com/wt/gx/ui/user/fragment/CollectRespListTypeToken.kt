/*
 * Gson type token that lets a JSON array be read into a mutable list of CollectResp.
 */
package com.wt.gx.ui.user.fragment

import com.google.gson.reflect.TypeToken
import com.wt.gx.http.bean.CollectResp

class CollectRespListTypeToken  internal constructor() : TypeToken<MutableList<CollectResp>>()
