package com.ixvalia.common.service;

import com.zalmerio.chat.ChatServiceTaskDefine;

/**
 * Task ids shared by the service and the fragments. The ids from ChatServiceTaskDefine are
 * inherited, so the ids here must not clash with them.
 */
public class CommonServiceTaskDefine extends ChatServiceTaskDefine {
	/**
	 * Ids here start at 100 and are grouped by feature, with gaps between groups (144-145, 159,
	 * 187-189). The integral group is not in order, since INTEGRAL_SEND is 190. Check for
	 * duplicates by value, not by position in the file.
	 */
	public static final int PUSHMSG_GET = 100;
	//学生实时GPS位置
	public static final int STUDENT_GET_GPS = 101;
	// 广告列表业务处理
	public static final int ADVERT_MAIN_GET_LIST = 105;
	
	//家校互动通报 - 获取通报类别
	public final static int NOTICE_GET_TYPE = 110;
	//家校互动通报 - 设置通报类别状态
	public final static int NOTICE_TYPE_UPDATE_STATUS = 111;
	//家校互动通报 - 获取列表
	public final static int NOTICE_GET_LIST = 112;
	//家校互动通报 - 设置通报阅读状态
	public final static int NOTICE_UPDATE_STATUS = 113;
	//家校互动通报 - 发布
	public final static int NOTICE_SEND = 114;
	//家校互动通报 - 发布Sending
	public final static int NOTICE_SENDING = 115;
	//家校互动通报 - 教师获取已发送的通报列表
	public final static int NOTICE_GET_SEND_LIST = 116;
	//家校互动通报 - 发送回复
	public final static int NOTICE_REPLY = 117;
	//家校互动通报 - 回复中
	public final static int NOTICE_REPLYING = 118;
	
	//班级图文发布 - 发布
	public final static int PUBLISH_SEND = 119;
	//班级图文发布 - Sending
	public final static int PUBLISH_SENDING = 120;

	//获取班级列表
	public static final int CLASS_GET_LIST = 121;
	
	//相册
	//相册--保存到本地
	public final static int XIANGCE_SAVE_TO_LOCAL = 130;
	
	//相册--班级相册--获取列表
	public final static int XIANGCE_CLASS_GET_LIST = 131;
	//相册--班级相册--删除
	public final static int XIANGCE_CLASS_DELETE = 132;
	//相册--班级相册--删除子项
	public final static int XIANGCE_CLASS_DELETE_SUB = 133;
	//相册--班级相册--修改内容
	public final static int XIANGCE_CLASS_EDIT_CONTENT = 134;
	//相册--班级相册--点赞
	public final static int XIANGCE_CLASS_ADD_GOOD = 135;
	//相册--班级相册--添加文字
	public final static int XIANGCE_CLASS_ADD_TEXT = 136;
	//相册--班级相册--添加照片
	public final static int XIANGCE_CLASS_ADD_PHOTO = 137;
	//相册--班级相册--添加语音
	public final static int XIANGCE_CLASS_ADD_AUDIO = 138;
	//相册--班级相册--添加视频
	public final static int XIANGCE_CLASS_ADD_VIDEO = 139;
	//相册--班级相册--Adding
	public final static int XIANGCE_CLASS_FILE_ADDING = 140;
	
	//相册--家园联系表--获取列表
	public final static int XIANGCE_REQUEST_GET_LIST = 141;
	//相册--家园联系表--改变状态
	public final static int XIANGCE_REQUEST_CHANGE_STATUS = 142;
	//相册--班级相册--添加评论
	public final static int XIANGCE_CLASS_ADD_COMMENT = 143;
	
	//相册--宝宝相册--获取列表
	public final static int XIANGCE_CHILD_GET_LIST = 146;
		//相册--宝宝相册--删除
		public final static int XIANGCE_CHILD_DELETE = 147;
		//相册--宝宝相册--删除子项
		public final static int XIANGCE_CHILD_DELETE_SUB = 148;
		//相册--宝宝相册--修改内容
		public final static int XIANGCE_CHILD_EDIT_CONTENT = 149;
		//相册--宝宝相册--点赞
		public final static int XIANGCE_CHILD_ADD_GOOD = 150;
		//相册--宝宝相册--添加文字
		public final static int XIANGCE_CHILD_ADD_TEXT = 151;
		//相册--宝宝相册--添加照片
		public final static int XIANGCE_CHILD_ADD_PHOTO = 152;
		//相册--宝宝相册--添加语音
		public final static int XIANGCE_CHILD_ADD_AUDIO = 153;
		//相册--宝宝相册--添加视频
		public final static int XIANGCE_CHILD_ADD_VIDEO = 154;
		//相册--宝宝相册--Adding
		public final static int XIANGCE_CHILD_FILE_ADDING = 155;
		//相册--家园联系表--添加
		public final static int XIANGCE_REQUEST_ADD = 156;
		//相册--班级相册--保存到宝宝相册
		public final static int XIANGCE_CLASS_SAVE_TO_CHILD = 157;
		//相册--宝宝相册--添加评论
		public final static int XIANGCE_CHILD_ADD_COMMENT = 158;
		
	//宝贝在线
	public final static int BABYONLINE_GET_LIST = 160;


	//家长--个人资料--修改头像
	public final static int MODIFY_PERSONAL_HEAD = 170;
	//家长--个人资料--修改手机-获取验证码
	public final static int MODIFY_PERSONAL_PHONE_GET_VCODE = 171;
	//家长--个人资料--修改手机
	public final static int MODIFY_PERSONAL_PHONE = 172;
	
	//家长--考勤--学生获取记录
	public static final int KAOQIN_STUDENT_GET_LIST = 180;
	//老师--考勤--班级获取记录
	public static final int KAOQIN_CLASS_GET_LIST = 181;
	//老师--考勤--修改状态
	public static final int KAOQIN_CLASS_UPDATE_STATUS = 182;
	//老师--考勤--发送提醒
	public static final int KAOQIN_CLASS_SEND_ALERT = 183;
	//家长--请假--学生获取记录
	public static final int QINGJIA_STUDENT_GET_LIST = 184;
	//家长--请假--学生添加请假
	public static final int QINGJIA_STUDENT_ADD = 185;
	//老师--请假--班级获取记录
	public static final int QINGJIA_CLASS_GET_LIST = 186;
	
	//获取积分信息
	public static final int INTEGRAL_QUERY = 191;
	//获取签到天数
	public static final int INTEGRAL_QUERY_SIGNED_DAY = 192;
	
	//积分历史
	public static final int INTEGRAL_GET_LIST = 193;
	//发放积分
	public static final int INTEGRAL_SEND = 190;
}
