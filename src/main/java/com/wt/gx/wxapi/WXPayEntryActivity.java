/*
 * Shows the result of a payment. getPayType reads the payType extra and uses 2 when it is missing
 * or 0. For type 2, onCreate hands the launching intent to the WeChat API, so the result arrives
 * in onResp; for type 1, initView shows the success screen at once. Both paths pick the fragment
 * from PayContact's ORDER_TYPE, close the matching confirm screen and add the fragment to
 * content_container. The public action methods open follow-up screens and finish this one, mostly
 * after a 500 ms delay.
 */
package com.wt.gx.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valtavia.library.utils.log.HHLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wt.gx.R;
import com.wt.gx.config.Configs;
import com.wt.gx.pro.ProAct;
import com.wt.gx.ui.course.act.CourseDetailsAct;
import com.wt.gx.ui.course.act.CourseOrderConfirmAct;
import com.wt.gx.ui.course.fragment.CoursePaySuccssFragment;
import com.wt.gx.ui.shop.act.ShopCarAct;
import com.wt.gx.ui.shop.act.ShopDetailsAct;
import com.wt.gx.ui.shop.act.order.OrderDetailsAct;
import com.wt.gx.ui.shop.act.order.OrderPayAct;
import com.wt.gx.ui.shop.fragment.OrderPaySuccssFragment;
import com.wt.gx.ui.teacher.act.TeacherOrderConfirmAct;
import com.wt.gx.ui.teacher.fragment.TeacherPaySuccssFragment;
import com.wt.gx.ui.user.act.UserCourseOrderAct;
import com.wt.gx.ui.user.act.UserMemberSubmitAct;
import com.wt.gx.ui.user.act.UserSubscribeAct;
import com.wt.gx.ui.user.fragment.UserMemberPaySuccssFragment;
import com.wt.gx.utils.pay.PayContact;

public class WXPayEntryActivity extends ProAct implements IWXAPIEventHandler {
	/**
	 * Created only for pay type 2, and stays null otherwise.
	 */
	private IWXAPI mWxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The API is built with the app id from Configs and gets this activity as its event
		// handler, so handleIntent passes the WeChat response to onResp.
		if (getPayType() == 2) {
			mWxapi = WXAPIFactory.createWXAPI(this, Configs.BaseKey.getWX_APPID());
			mWxapi.handleIntent(getIntent(), this);
		}
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initView() {
		setTitle("");
		// Type 1 needs no WeChat response, so success is shown at once. ORDER_TYPE values 1 to 4
		// select the course, shop order, teacher and member fragments, and any other value adds
		// nothing.
		if (getPayType() == 1) {
			int orderType = PayContact.Companion.getORDER_TYPE();
			if (orderType == 1) {
				closeActivity(CourseOrderConfirmAct.class);
				addContainerFragment(R.id.content_container, new CoursePaySuccssFragment());
			} else if (orderType == 2) {
				closeActivity(OrderPayAct.class);
				addContainerFragment(R.id.content_container, new OrderPaySuccssFragment());
			} else if (orderType == 3) {
				closeActivity(TeacherOrderConfirmAct.class);
				addContainerFragment(R.id.content_container, new TeacherPaySuccssFragment());
			} else if (orderType == 4) {
				closeActivity(UserMemberSubmitAct.class);
				addContainerFragment(R.id.content_container, new UserMemberPaySuccssFragment());
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_entry;
	}

	public void onQueryCourseOrderAction() {//查看课程记录
		onIntent(UserCourseOrderAct.class);
		// Same delayed finish as closeThisAct, written inline.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				finish();
			}
		}.sendEmptyMessageDelayed(0, 500);
	}

	public void onQueryCourseDetailsAction(int id) {//查看课程
		// Closes any open course details screen before opening a new one for this id.
		closeActivity(CourseDetailsAct.class);
		Bundle bundle = new Bundle();
		bundle.putInt("courseId", id);
		onIntent(CourseDetailsAct.class, bundle);
		closeThisAct();
	}

	public void onQueryOrderAction(int id) {//查看商品订单
		Bundle bundle = new Bundle();
		bundle.putInt("afterType", 2);
		bundle.putInt("orderId", id);
		onIntent(OrderDetailsAct.class, bundle);
		closeThisAct();
	}

	public void onBackShopAction() {//返回商圈
		closeActivity(ShopDetailsAct.class);
		closeActivity(ShopCarAct.class);
		closeThisAct();
	}

	public void onQuerySubscribeAction() {// 查看预约
		onIntent(UserSubscribeAct.class);
		closeThisAct();
	}

	public void onTeacherDetailsAction() {
		closeThisAct();
	}

	public void goToUserMember() {
		finish();
	}

	public void closeThisAct() {
		// A Handler created without a looper posts to this thread's looper, so finish runs 500 ms
		// later instead of right away.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				finish();
			}
		}.sendEmptyMessageDelayed(0, 500);
	}

	public int getPayType() {
		Bundle bundle = getIntent().getExtras();
		// Example: no extras and payType 0 both give 2, while payType 1 gives 1.
		if (bundle == null)
			return 2;
		int payType = bundle.getInt("payType", 0);
		return payType == 0 ? 2 : payType;
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {
		int code = baseResp.errCode;
		HHLog.w("微信支付结果：" + code);
		// errCode 0 repeats the type 1 success branch of initView; -1 and -2 show a toast and
		// close; any other code leaves the activity open with no fragment.
		switch (code) {
		case 0:
			setTitle("");
			int orderType = PayContact.Companion.getORDER_TYPE();
			if (orderType == 1) {
				closeActivity(CourseOrderConfirmAct.class);
				addContainerFragment(R.id.content_container, new CoursePaySuccssFragment());
			} else if (orderType == 2) {
				closeActivity(OrderPayAct.class);
				addContainerFragment(R.id.content_container, new OrderPaySuccssFragment());
			} else if (orderType == 3) {
				closeActivity(TeacherOrderConfirmAct.class);
				addContainerFragment(R.id.content_container, new TeacherPaySuccssFragment());
			} else if (orderType == 4) {
				closeActivity(UserMemberSubmitAct.class);
				addContainerFragment(R.id.content_container, new UserMemberPaySuccssFragment());
			}
			break;
		case -1:
			showToast("支付失败");
			finish();
			break;
		case -2:
			showToast("取消支付");
			finish();
			break;
		default:
			break;
		}
	}
}
