/*
 * Screens implement this to receive task results identified by taskId.
 */
package com.zalmerio.framework.ui.activity;

/**
 * 接收任务服务结果的界面: init 处理初始化类结果(服务就绪, 升级, 登录, 被踢下线), refresh 处理其他结果
 */
public interface IActivity {
	void init(int taskId, Object args);

	void refresh(int taskId, Object args);
}
