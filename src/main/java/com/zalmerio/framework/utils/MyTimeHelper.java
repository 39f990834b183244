/*
 * Normalises loosely written times by pulling out their digit runs and reprinting them with zero
 * padding. The two getters format the current moment with a fresh SimpleDateFormat on each call,
 * so no formatter is shared between threads.
 */
package com.zalmerio.framework.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 时间工具: 时间 "yyyy-MM-dd HH:mm:ss", 日期 "yyyy-MM-dd"
 */
public class MyTimeHelper {

	public static String getCurTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date());
	}

	public static String getCurDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(new Date());
	}

	/**
	 * 规整时间文本: "2015-3-7" -> "2015-03-07", "2015-3-7T8:30:5" -> "2015-03-07 08:30:05";
	 * 不足年月日的原样返回
	 */
	public static String formatTimeStr(String timeStr) {
		List<Integer> n = numbers(timeStr);
		// For null, "" + str gives "null", which has no digits, so null comes back unchanged.
		if (n.size() < 3) {
			return timeStr;
		}
		String result = String.format(Locale.CHINA, "%04d-%02d-%02d", n.get(0),
				n.get(1), n.get(2));
		// Four numbers give the date alone, with the hour dropped; five give seconds 00.
		if (n.size() >= 5) {
			result += String.format(Locale.CHINA, " %02d:%02d:%02d", n.get(3),
					n.get(4), n.size() > 5 ? n.get(5) : 0);
		}
		return result;
	}

	/** 取时间文本的日期部分 "yyyy-MM-dd" */
	public static String parseTimeStr(String timeStr) {
		String result = formatTimeStr(timeStr);
		// Text that stays unnormalised, because it has fewer than three numbers, is also cut to
		// its first 10 characters.
		return result.length() > 10 ? result.substring(0, 10) : result;
	}

	private static List<Integer> numbers(String str) {
		List<Integer> list = new ArrayList<Integer>();
		Matcher m = Pattern.compile("\\d+").matcher("" + str);
		// At most six numbers are taken; a digit run too large for int throws
		// NumberFormatException.
		while (m.find() && list.size() < 6) {
			list.add(Integer.parseInt(m.group()));
		}
		return list;
	}
}
