package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for WeChat pay, a billing service that cannot be had here. It takes every pay request
 * and answers unpaid, through the pay-result broadcast ("Result" 0) that the app's Pay screen
 * listens for, as WeChat's callback would after a payment that was not made. Only a test's own
 * broadcast can report a payment.
 */
public class WXAPIFactory {
	public static final String PAY_RESULT_ACTION = "com.yw.acsh.ats.pay";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return id != null && id.length() > 0;
			}

			public boolean sendReq(PayReq req) {
				context.sendBroadcast(new Intent(PAY_RESULT_ACTION).setPackage(context.getPackageName()).putExtra("Result", 0));
				return true;
			}

			// Always true here, whether or not WeChat is on the device; the SDK checks for the
			// installed app.
			public boolean isWXAppInstalled() {
				return true;
			}
		};
	}
}
