package com.ixvalia.common;

/** Base of the app's information types of the chat connection (ICommonTaskService.onCustomizeHandler's type). */
public class Common_InformationTypes {
}
