package com.tencent.mm.sdk.modelpay;

/**
 * Stand-in for the WeChat SDK's pay request (WeChat pay cannot be had here): the fields Pay fills.
 */
public class PayReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
