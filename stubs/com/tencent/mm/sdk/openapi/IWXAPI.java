package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's API handle (WeChat pay cannot be had here): the members Pay calls.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	/**
	 * Takes only a PayReq here, where the SDK's sendReq takes any base request.
	 */
	boolean sendReq(PayReq req);

	boolean isWXAppInstalled();
}
