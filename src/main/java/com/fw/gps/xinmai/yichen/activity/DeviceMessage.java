/*
 * Turns the general Messagecenter screen into device warnings by returning a type id.
 */
package com.fw.gps.xinmai.yichen.activity;

/**
 * Setting's Device Message: Messagecenter on the selected device's warnings (TypeID 1), for a
 * user account too.
 */
public class DeviceMessage extends Messagecenter {
	@Override
	protected int typeId() {
		return 1;
	}
}
