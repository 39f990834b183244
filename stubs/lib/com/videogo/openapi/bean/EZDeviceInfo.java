// Stand-in for the EZVIZ SDK's device record: what EZOpenSDK.getDeviceInfoBySerial answers for a known device (the app only checks that there is one).
package com.videogo.openapi.bean;

public class EZDeviceInfo {
}
