/*
 * View callback receiving a fabulous request's message and full response JSON.
 */
package com.wt.gx.interface_

import com.wt.gx.pro.IProView
import org.json.JSONObject

interface IFabulousInterface : IProView {
    fun setFabulousResult(msg: String, dataObj: JSONObject)
}
