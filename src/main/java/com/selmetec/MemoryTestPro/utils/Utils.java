package com.selmetec.MemoryTestPro.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * Formats a timestamp in milliseconds (as the score and player tables store it) as a local
	 * date, e.g. 2012-03-25.
	 */
	public static String formatDatetime(Long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}
}
