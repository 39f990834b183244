package com.ixvalia.common.service;

import com.zalmerio.chat.IChatListener;

import java.util.Map;

/** What the school task service offers the common layer beside the chat callbacks. */
public interface ICommonTaskService extends IChatListener {
	/** Re-queues the offline chat messages buffered so far (task 26). */
	void ChatQueryOffineMsg();

	/** Stores and sends a chat message (task 33). */
	Object ChatSendMsg(Map<String, Object> params);
}
