/*
 * Central constants for the parent app. They cover service class names built from the package
 * name, log and chat switches, and integer IDs for each fragment screen. It also holds the
 * crash-reporting key and channel, and one mutable static flag for account switching.
 */
package com.dalvono.tsxt_parent;

public class TSXT_Define {
	// 应用包名
	public static final String PACKAGE_NAME = "com.dalvono.tsxt_parent";
	/**
	 * Built by appending to PACKAGE_NAME, so these names follow it if the package changes.
	 */
	public static final String PUSH_SERVICE_NAME = PACKAGE_NAME + ".service.PushService";
	public static final String TASK_SERVICE_NAME = PACKAGE_NAME + ".service.TaskService";
	public static final String HAIKANG_SERVICE_NAME = PACKAGE_NAME + ".thirdparty.haikang.HaiKangService";

	// 应用标记
	public static final String TAG_APP = "TSXTParents";
	// Log开关
	public static final boolean ENABLE_LOG = false;
	// 聊天开关
	public static final boolean ENABLE_CHAT = true;

	// ---------------------------------------标记 Fragment ID
	// ---------------------------------------//
	public final static int FRAGID_MAIN = 0;// 主Fragment
	/**
	 * Each fragment ID is a distinct int, and no two screens share a value. The IDs run 0 to 34
	 * and then 40 to 48.
	 */
	public final static int FRAGID_SETTING = 1;// 设置
	public final static int FRAGID_YIJIAN = 2;// 一键拨打电话
	public final static int FRAGID_WEBVIEW = 3;// WebView
	public final static int FRAGID_CHAT_LIST = 4;// ChatList
	public final static int FRAGID_CHAT_DETAIL = 5;// ChatDetail
	public final static int FRAGID_NOTICE = 6;// Notice
	public final static int FRAGID_ALERT = 7;// Alert
	public final static int FRAGID_FUWU = 8;// 课外辅导
	public final static int FRAGID_JIFEN = 9;// 积分赏
	public final static int FRAGID_PERSONAL = 10;// 个人信息
	public final static int FRAGID_FAXIAN = 11;// 发现
	public final static int FRAGID_WODE = 12;// 我的
	public final static int FRAGID_HONOR = 13;// 光荣榜
	public final static int FRAGID_HONOR_SEND = 14;// 发布奖状
	public final static int FRAGID_HONOR_SENDLIST = 15;// 奖状管理
	public final static int FRAGID_HONOR_CLASS = 16;// 个人.班级荣誉
	public final static int FRAGID_HONOR_PERSONAL = 17;// 个人荣誉
	public final static int FRAGID_HONOR_RANK = 18;// 荣誉排行
	public final static int FRAGID_PASSWORD_CHANGE = 19;// 修改密码
	public final static int FRAGID_EXCHANGE_LIST = 20;// 兑换记录
	public final static int FRAGID_ABOUT = 21;// 关于
	public final static int FRAGID_QINGJIA = 22;// 请假
	public final static int FRAGID_WATCH = 23;// 实时查看
	public final static int FRAGID_CONTACTS = 24;// 通讯录
	public final static int FRAGID_CONTACTS_SELECT = 25;// 通讯录选择
	public final static int FRAGID_EXPERT = 26;// 专家在线
	public final static int FRAGID_KAOQIN_PERSON = 27;// 老师考勤
	public final static int FRAGID_LOCATION = 28;// 地图
	public final static int FRAGID_KAOQIN_STUDENT = 29;// 学生考勤
	public final static int FRAGID_QINGJIA_STUDENT = 30;// 学生请假
	public final static int FRAGID_QINGJIA_ADD = 31;// 填写请假单
	public final static int FRAGID_XIANGCE_CLASS = 32;// 班级相册
	public final static int FRAGID_XIANGCE_CHILD = 33;// 孩子相册
	public final static int FRAGID_XIANGCE_PERSONAL = 34;// 相册<个人>
	/**
	 * Numbering jumps from 34 to 40 here. Values 35 to 39 are not used in this class, so a new ID
	 * can take one of them or continue after 48, as long as it does not repeat an existing value.
	 */
	public static final int FRAGID_BABYONLINE = 40;// 宝宝在线
	public final static int FRAGID_CHILD = 41;// 孩子
	public final static int FRAGID_CHILD_SWITCH = 42;// 切换孩子
	public final static int FRAGID_COMMUNITY = 43;// 家长社区
	public final static int FRAGID_SHAYOU = 44;// 分享说说
	public final static int FRAGID_ZIYUANKU = 45;// 资源库
	public final static int FRAGID_QINGJIA_LIST = 46;// 班级请假
	public final static int FRAGID_GROWTH = 47;// 成长档案
	/**
	 * Highest ID currently defined.
	 */
	public final static int FRAGID_BIND_PARENT = 48;// 关联老师
	
	// ---------------------------------------- TestIn -------------------------------------------//
	/** Testin Key */
	public final static String TESTIN_KEY = "YOUR_TESTIN_APP_KEY";
	/** Testin Channel */
	public final static String TESTIN_CHANNEL = "TSXT";

	
	/** 切换账号 */
	public static boolean isVVEnter = false;// Vv是入口
}
