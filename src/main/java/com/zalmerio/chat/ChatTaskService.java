/*
 * Routes chat task ids taken from the shared task queue either to an IChatTaskService
 * implementation (offline queries, received and sent messages) or to ChatDataMgr (conversation
 * list, deletion, history). The worker thread of TaskServiceBase calls excuteCustomizeTask for ids
 * it doesn't handle itself, and a non-null result is then posted to the main thread's
 * onCustomizeHandler with the task id as what.
 */
package com.zalmerio.chat;

import com.zalmerio.framework.service.ITaskServiceBase;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.service.TaskServiceBase;

/**
 * Task service level that runs the chat task ids (ChatServiceTaskDefine); other ids give null so the
 * levels above handle them.
 */
public abstract class ChatTaskService extends TaskServiceBase {
	private IChatTaskService chatTaskService;
	private ChatDataMgr chatDataMgr;

	protected void initChatTaskService(ITaskServiceBase taskServiceBase,
			IChatTaskService chatTaskService, ChatDataMgr chatDataMgr) {
		this.chatTaskService = chatTaskService;
		this.chatDataMgr = chatDataMgr;
		// The delegates are set before initTaskService because that call starts the worker thread,
		// which may at once take chat tasks queued earlier; in the other order such a task could
		// meet a null delegate.
		initTaskService(taskServiceBase);
	}

	@Override
	public Object excuteCustomizeTask(ServiceTask task) {
		// Stays null for the offline cases and for unknown ids, so nothing is posted for them.
		Object result = null;
		switch (task.getId()) {
		case ChatServiceTaskDefine.CHAT_OFFLINE_CHAT_GET:
		case ChatServiceTaskDefine.CHAT_QUERY_OFFLINE_MSG:
		case ChatServiceTaskDefine.CHAT_QUERY_OFFLINE_INFO:
			// 结果经由聊天回调返回, 这里不发送结果
			chatTaskService.ChatQueryOfflineMsg(task.getId());
			break;
		case ChatServiceTaskDefine.CHAT_MSG_GET:
		case ChatServiceTaskDefine.CHAT_WATCH_MSG_GET:
		case ChatServiceTaskDefine.CHAT_GROUP_MSG_GET:
			result = chatTaskService.ChatMsgGet(task);
			break;
		case ChatServiceTaskDefine.CHAT_MSG_SEND:
			result = chatTaskService.ChatMsgSend(task.getParams());
			break;
		case ChatServiceTaskDefine.CHAT_MSG_SENDING:
			result = chatTaskService.ChatMsgSending(task.getParams());
			break;
		case ChatServiceTaskDefine.CHAT_GET_LIST:
			result = chatDataMgr.ChatGetList();
			break;
		case ChatServiceTaskDefine.CHAT_DELETE:
			result = chatDataMgr.ChatDelete(task.getParams());
			break;
		case ChatServiceTaskDefine.CHAT_GET_DETAIL_LIST:
			result = chatDataMgr.ChatGetDetailList(task.getParams());
			break;
		default:
			break;
		}
		return result;
	}
}
