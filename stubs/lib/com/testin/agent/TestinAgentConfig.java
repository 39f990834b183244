// Stand-in for the Testin crash SDK's settings (Builder): keeps user info, debug mode and crash switch for TestinAgent; the sending options change nothing, as nothing is sent.
package com.testin.agent;

import android.content.Context;

public class TestinAgentConfig {
	String userInfo;
	boolean debugModel;
	boolean openCrash;

	public static class Builder {
		private final TestinAgentConfig config = new TestinAgentConfig();

		public Builder(Context context) {
		}

		public Builder withAppKey(String appKey) {
			return this;
		}

		public Builder withAppChannel(String appChannel) {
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
			return this;
		}

		public Builder withCollectNDKCrash(boolean collectNDKCrash) {
			return this;
		}

		public Builder withOpenCrash(boolean openCrash) {
			config.openCrash = openCrash;
			return this;
		}

		public Builder withOpenEx(boolean openEx) {
			return this;
		}

		public Builder withReportOnlyWifi(boolean reportOnlyWifi) {
			return this;
		}

		public Builder withReportOnBack(boolean reportOnBack) {
			return this;
		}

		public Builder withQAMaster(boolean qaMaster) {
			return this;
		}

		public Builder withCloseOption(boolean closeOption) {
			return this;
		}

		public TestinAgentConfig build() {
			return config;
		}
	}
}
