/*
 * Mutable static strings that act as global settings for every class of the school apps. Some
 * values are fixed at class load and others are filled in at runtime. Readers get whatever value
 * was assigned last.
 */
package com.ixvalia.common;

/**
 * Paths and server settings shared by the school apps. The USER_DATA_* directories belong to the
 * logged-in user and are set (and created) by SchoolDataMgr.initAllPaths(userCode).
 */
public class Common_Define {
	// 应用目录 (set by the application's initAppPath)
	public static String APP_PATH = "";
	public static String APP_PATH_SD = "";
	public static String APP_DOWNLOAD_PATH = "";
	public static String APK_SAVE = "";

	// 服务器设置 (tests and the start command point these at 127.0.0.1)
	public static String SERVICE_PATH = "http://school-api.example/";
	/**
	 * Built once when the class loads, so assigning SERVICE_PATH later does not change this value;
	 * it must be assigned as well.
	 */
	public static String SERVICE_API_PATH = SERVICE_PATH + "tsxt_p_api/v1/";
	public static String APP_GET_API_URL = "http://www.app-service.example/api/AppGetApi/";
	public static String CHAT_TOKEN_URL = "https://chat-token.example/api/ServerToken?reqTarget=GetTokenIp";
	public static String CHAT_SERVER_ADDRESS = "chat.example";
	public static int CHAT_SERVER_PORT = 8000;

	// 聊天
	public static String CHAT_LOGIN_ID = "";
	/**
	 * CHAT_LOGIN_ID is set to the user's mobile by SchoolDataMgr.saveUserData.
	 */
	public static String WATCH_SERVICE_TOKEN = "";

	// 用户目录
	public static String USER_DATA_PATH = "";
	/**
	 * USER_DATA_PATH sits under APP_PATH, while these directories sit under APP_PATH_SD; all of
	 * them stay empty until initAllPaths runs.
	 */
	public static String USER_DATA_HEAD = "";
	public static String USER_DATA_CHAT = "";
	public static String USER_DATA_XIANGCE = "";
	public static String USER_DATA_ICON = "";
	public static String USER_DATA_CACHE = "";
	public static String USER_DATA_CACHE_CHAT = "";
	public static String USER_DATA_CACHE_XIANGCE = "";
	public static String USER_DATA_CACHE_NOTICE = "";
}
