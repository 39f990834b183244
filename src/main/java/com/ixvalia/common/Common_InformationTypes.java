package com.ixvalia.common;

/** Information types of the chat connection (ICommonTaskService.onCustomizeHandler's type). */
public class Common_InformationTypes {
	/* 聊天消息 */
	public static final int Chat = 0;
	/* 推送通知 */
	public static final int PushMessage = 101;
	/* 离线聊天消息 */
	public static final int OfflineChat = 102;
	/* 查询离线聊天消息 */
	public static final int QueryOfflineChat = 327;
	/* 查询离线群聊、手表消息 */
	public static final int QueryOfflineMsg = 328;
	/* 手表聊天消息 */
	public static final int WatchChat = 331;
}
