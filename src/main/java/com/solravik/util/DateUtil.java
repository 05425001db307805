/*
 * Formats the current date in the default time zone as "yyyy-MM-dd".
 */
package com.solravik.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** Today as "yyyy-MM-dd". */
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
