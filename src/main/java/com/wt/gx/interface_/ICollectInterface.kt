/*
 * View callback receiving a collect request's message and full response JSON.
 */
package com.wt.gx.interface_

import com.wt.gx.pro.IProView
import org.json.JSONObject

interface ICollectInterface : IProView {
    fun setCollectResult(msg: String, dataObj: JSONObject)
}
