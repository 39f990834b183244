// Stand-in for the EZVIZ SDK's device record: what EZOpenSDK.getDeviceInfoBySerial answers for a known device.
package com.videogo.openapi.bean;

public class EZDeviceInfo {
	private final String deviceSerial;

	public EZDeviceInfo(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}
}
