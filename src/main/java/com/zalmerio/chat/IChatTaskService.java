/*
 * Does the chat work that ChatTaskService delegates; a non-null Object return becomes the result
 * posted for the task, while ChatQueryOfflineMsg returns nothing.
 */
package com.zalmerio.chat;

import com.zalmerio.framework.service.ServiceTask;

import java.util.Map;

/**
 * Chat tasks that ChatTaskService hands to the service above it.
 */
public interface IChatTaskService {
	Object ChatLogin(Map<String, Object> params);

	void ChatQueryOfflineMsg(int taskID);

	Object ChatMsgGet(ServiceTask task);

	Object ChatGetTargetStatus(Map<String, Object> params);

	Object ChatMsgSend(Map<String, Object> params);

	Object ChatMsgSending(Map<String, Object> params);
}
