/*
 * Gson type token that lets a JSON array be read into a mutable list of ConsumeRecordResp.
 */
package com.wt.gx.ui.user.fragment

import com.google.gson.reflect.TypeToken
import com.wt.gx.http.bean.ConsumeRecordResp

class ConsumeRecordListTypeToken  internal constructor() : TypeToken<MutableList<ConsumeRecordResp>>()
