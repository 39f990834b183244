/*
 * Extends CommonServiceTaskDefine with int task ids in numbered blocks. Ids 200–212 are for
 * contacts, group, grade, class, student, NOTICE and main-module lookups, and 221–226 are for
 * CHILD operations. Ids 300–319 are for DUANXIN_SEND, QINGJIA, BAOXIU and KAOQIN requests. Only
 * the values identify a task; declaration order does not.
 */
package com.dalvono.tsxt_parent.service;

import com.ixvalia.common.service.CommonServiceTaskDefine;

public class ServiceTaskDefine extends CommonServiceTaskDefine {
	/**
	 * This block runs from 200 to 212, and 213 to 220 are unused before the CHILD ids.
	 */
	public static final int CONTACTS_REFRESH = 200;
	public static final int CONTACTS_GET_LIST = 201;
	public static final int GROUP_GET_LIST = 202;
	public static final int GROUP_GET_MEMBER = 203;
	public static final int CONTACTS_GET_INFO = 204;
	public static final int GRADE_GET_LIST = 205;//获取年级列表
	public static final int CLASS_GET_LIST = 206;//获取班级列表
	public static final int STUDENT_GET_LIST = 207;//获取学生列表
	public static final int STUDENT_GET_INFO = 208;//获取学生信息
	public static final int NOTICE_GET_ALLOW_ARRAY = 209;
	public static final int NOTICE_GET_ALLOW_SUB = 210;
	public static final int NOTICE_GET_ALLOW_TYPE = 211;
	public static final int MAIN_GET_MODUEL_STATUS = 212;//主界面模块权限状态
	
	/**
	 * The CHILD ids form a separate block from 221 to 226.
	 */
	public static final int CHILD_GET_LIST = 221;
	public static final int CHILD_GET_INFO = 222;
	public static final int CHILD_SWITCH = 223;
	public static final int CHILD_HEAD_MODIFY = 224;
	public static final int CHILD_RELATIVE_ADD = 225;
	public static final int CHILD_RELATIVE_MODIFY = 226;	

	public static final int DUANXIN_SEND_TEACHER_BY_SCHOOL = 300;
	public static final int DUANXIN_SEND_TEACHER_BY_GRADE = 301;//使用活动送教师
	/**
	 * 303 is declared before 302. The values, not their order, are what separate the two grade and
	 * school sends.
	 */
	public static final int DUANXIN_SEND_CLASS_TEACHER_BY_GRADE = 303;//使用活动送班主任
	public static final int DUANXIN_SEND_CLASS_TEACHER_BY_SCHOOL = 302;//使用活动送班主任
	public static final int DUANXIN_SEND_TEACHER_BY_GROUP = 304;//使用活动送所有老师
	public static final int DUANXIN_SEND_TEACHER = 305;//使用活动送所有老师	
	public static final int DUANXIN_SEND_STUDENT_BY_SCHOOL = 306;//使用活动送所有学生
	public static final int DUANXIN_SEND_STUDENT_BY_GRADE = 307;//使用活动送所有学生
	public static final int DUANXIN_SEND_STUDENT_BY_CLASS = 308;//使用活动送所有学生
	public static final int DUANXIN_SEND_STUDENT_BY_TEACHCLASS = 309;//使用活动送选中的学生家长
	public static final int DUANXIN_SEND_STUDENT = 310;//使用活动送所有学生	
	/**
	 * The QINGJIA, BAOXIU and KAOQIN ids carry on from 311 after the DUANXIN_SEND block, which
	 * ends at 310.
	 */
	public static final int QINGJIA_GET_LIST = 311;
	public static final int QINGJIA_SEND_REQUEST = 312;
	public static final int BAOXIU_GET_LIST = 313;
	public static final int BAOXIU_SEND_REQUEST = 314;
	public static final int KAOQIN_GET_LIST_DAY = 315;
	public static final int KAOQIN_GET_LIST_MONTH = 316;
	public static final int KAOQIN_CHECK_FLAG = 317;//标记老师已阅	
	public static final int KAOQIN_CANCEL_FLAG = 318;//取消已阅	
	public static final int KAOQIN_SEND_TIXING = 319;//考勤提醒

        
}
