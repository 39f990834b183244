// Stand-in for the EZVIZ SDK's camera record (Parcelable); a camera with an id is made known to the stand-in cloud (EZOpenSDK).
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.videogo.openapi.EZOpenSDK;

/**
 * Filled by the app from the school's camera list. Setting the camera id (or reading one back
 * from a Parcel) registers this object with EZOpenSDK, so its player and device lookups see the
 * camera, its serial and its online status (1 = online).
 */
public class EZCameraInfo implements Parcelable {
	private String cameraId;
	private String cameraName;
	private String deviceSerial;
	private String picUrl;
	private int onlineStatus;

	public String getCameraId() {
		return cameraId;
	}

	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
		EZOpenSDK.putCamera(this);
	}

	public String getCameraName() {
		return cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cameraId);
		dest.writeString(cameraName);
		dest.writeString(deviceSerial);
		dest.writeString(picUrl);
		dest.writeInt(onlineStatus);
	}

	public static final Parcelable.Creator<EZCameraInfo> CREATOR = new Parcelable.Creator<EZCameraInfo>() {
		@Override
		public EZCameraInfo createFromParcel(Parcel in) {
			EZCameraInfo info = new EZCameraInfo();
			info.cameraId = in.readString();
			info.cameraName = in.readString();
			info.deviceSerial = in.readString();
			info.picUrl = in.readString();
			info.onlineStatus = in.readInt();
			EZOpenSDK.putCamera(info);
			return info;
		}

		@Override
		public EZCameraInfo[] newArray(int size) {
			return new EZCameraInfo[size];
		}
	};
}
