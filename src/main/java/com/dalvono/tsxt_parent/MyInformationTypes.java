/*
 * Adds two app-specific message-type codes to the inherited ones: fetching the friend list and a
 * successful parents group chat send.
 */
package com.dalvono.tsxt_parent;

import com.ixvalia.common.Common_InformationTypes;

public class MyInformationTypes extends Common_InformationTypes {
	/******************************************** BuddyList **********************************************/
	/* 获取好友列表 */
	public static final int GetFriends = 330;// 获取好友列表
	/******************************************** ParentsClub **********************************************/
	/* 发送家长群聊消息 成功 */
	public static final int ParentsGroupChat = 337;// 发送家长群聊消息 成功

}
