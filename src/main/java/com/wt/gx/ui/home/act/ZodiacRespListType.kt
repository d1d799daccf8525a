/*
 * Carries the full ArrayList<ZodiacResp> type for Gson list parsing.
 */
package com.wt.gx.ui.home.act

import com.google.gson.reflect.TypeToken
import com.wt.gx.http.bean.ZodiacResp

import java.util.ArrayList

internal class ZodiacRespListType : TypeToken<ArrayList<ZodiacResp>>()
