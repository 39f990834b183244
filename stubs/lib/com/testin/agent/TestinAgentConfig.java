// Stand-in for the Testin crash SDK's settings, built with TestinAgentConfig.Builder and kept by TestinAgent.
package com.testin.agent;

import android.content.Context;

public class TestinAgentConfig {
	Context context;
	String appKey;
	String appChannel;
	String userInfo;
	boolean debugModel;
	boolean errorActivity;
	boolean collectNDKCrash;
	boolean openCrash;
	boolean openEx;
	boolean reportOnlyWifi;
	boolean reportOnBack;
	boolean qaMaster;
	boolean closeOption;

	public static class Builder {
		private final TestinAgentConfig config = new TestinAgentConfig();

		public Builder(Context context) {
			config.context = context;
		}

		public Builder withAppKey(String appKey) {
			config.appKey = appKey;
			return this;
		}

		public Builder withAppChannel(String appChannel) {
			config.appChannel = appChannel;
			return this;
		}

		public Builder withUserInfo(String userInfo) {
			config.userInfo = userInfo;
			return this;
		}

		public Builder withDebugModel(boolean debugModel) {
			config.debugModel = debugModel;
			return this;
		}

		public Builder withErrorActivity(boolean errorActivity) {
			config.errorActivity = errorActivity;
			return this;
		}

		public Builder withCollectNDKCrash(boolean collectNDKCrash) {
			config.collectNDKCrash = collectNDKCrash;
			return this;
		}

		public Builder withOpenCrash(boolean openCrash) {
			config.openCrash = openCrash;
			return this;
		}

		public Builder withOpenEx(boolean openEx) {
			config.openEx = openEx;
			return this;
		}

		public Builder withReportOnlyWifi(boolean reportOnlyWifi) {
			config.reportOnlyWifi = reportOnlyWifi;
			return this;
		}

		public Builder withReportOnBack(boolean reportOnBack) {
			config.reportOnBack = reportOnBack;
			return this;
		}

		public Builder withQAMaster(boolean qaMaster) {
			config.qaMaster = qaMaster;
			return this;
		}

		public Builder withCloseOption(boolean closeOption) {
			config.closeOption = closeOption;
			return this;
		}

		public TestinAgentConfig build() {
			return config;
		}
	}
}
