package com.wt.gx.ui.user.act

import com.google.gson.reflect.TypeToken
import com.wt.gx.http.bean.CouponInfo

/**
 * 优惠券列表
 */
class CouponInfoListTypeToken : TypeToken<List<CouponInfo>>()
