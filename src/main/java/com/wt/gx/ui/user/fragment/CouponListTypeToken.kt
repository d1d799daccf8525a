/*
 * Carries the generic type List<CouponBean> so Gson can build typed lists.
 */
package com.wt.gx.ui.user.fragment

import com.google.gson.reflect.TypeToken

class CouponListTypeToken : TypeToken<List<UserCouponFragment.CouponBean>>()
