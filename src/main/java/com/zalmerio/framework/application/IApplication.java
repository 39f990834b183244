/*
 * Lists the set-up steps that an implementing application class provides.
 */
package com.zalmerio.framework.application;

/**
 * 应用初始化接口: 日志, 存储路径, 错误收集
 */
public interface IApplication {
	void initMyLogger();

	void initAppPath();

	void initTestin();
}
