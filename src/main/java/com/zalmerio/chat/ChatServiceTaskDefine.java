/*
 * Gives each chat job an integer id that ChatTaskService.excuteCustomizeTask switches on. Ids
 * reach the worker inside a ServiceTask, so a new id must differ from every other id the task
 * service dispatches.
 */
package com.zalmerio.chat;

import com.zalmerio.framework.service.ServiceTaskDefineBase;

/**
 * Task ids of the chat layer (26-37). Ids from 100 up belong to the school layer.
 */
public class ChatServiceTaskDefine extends ServiceTaskDefineBase {
	// 离线消息: 处理已收到的离线聊天 / 查询离线消息 / 查询离线通知
	public static final int CHAT_OFFLINE_CHAT_GET = 26;
	public static final int CHAT_QUERY_OFFLINE_MSG = 27;
	public static final int CHAT_QUERY_OFFLINE_INFO = 28;
	// 收到消息: 个人 / 手表 / 班级群
	public static final int CHAT_MSG_GET = 29;
	public static final int CHAT_WATCH_MSG_GET = 30;
	public static final int CHAT_GROUP_MSG_GET = 31;
	// 发送消息: 保存 / 发送到服务器
	public static final int CHAT_MSG_SEND = 33;
	public static final int CHAT_MSG_SENDING = 34;
	// 会话列表 / 删除会话 / 聊天记录
	public static final int CHAT_GET_LIST = 35;
	public static final int CHAT_DELETE = 36;
	public static final int CHAT_GET_DETAIL_LIST = 37;
}
