/*
 * Base presenter giving subclasses the stored user id and token, read through SPUtils with
 * fallback defaults.
 */
package com.wt.meihekou.pro

import com.valtavia.library.base.BasePresenter
import com.valtavia.library.utils.SPUtils
import com.wt.gx.config.Configs

abstract class ProPresenter : BasePresenter(){
    /**
     * The cast to Int throws if the stored value is another type.
     */
    fun getUId(): Int = SPUtils[Configs.BaseKey.UID,-1] as Int

    fun getToken(): String = SPUtils[Configs.BaseKey.TOKEN,""] as String
}
