/*
 * Turns times into display strings and parses the server's UTC timestamps. Timestamps in
 * UTC_FORMAT are parsed with a UTC-zoned formatter and passed to formatTimeWithPattern. That
 * method gives a relative "ago" string for a time on the current calendar day, and otherwise
 * formats the time with the given pattern in the device's default zone. Parse failures give an
 * empty string from the format methods and null from parseUtc.
 */
package net.nornevo.reader.feedback;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.nornevo.reader.R;

public class DateFormatter {

	/**
	 * The Z is matched as literal text, not as a zone, so each formatter here sets the UTC zone
	 * itself.
	 */
	public static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static String formatUtc(Date date) {
		SimpleDateFormat utcFormat = new SimpleDateFormat(UTC_FORMAT);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcFormat.format(date);
	}

	public static String formatTimeAgo(Context context, long time) {
		return formatTimeWithPattern(context, time,"yyyy-MM-dd'T'HH:mm");
	}

	public static String formatTimeWithPattern(Context context, long time,
			String pattern) {
		Date now = new Date(System.currentTimeMillis());
		Date past = new Date(time);
		 Calendar c1 = Calendar.getInstance();
		 c1.setTime(now);
		 Calendar c2 = Calendar.getInstance();
		 c2.setTime(past);

		// Equal year, month and day of month in the default zone count as today, whatever the hour
		// gap.
		if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
				c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && 
				c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
			// Splits the gap into whole hours, minutes and seconds, and only the largest non-zero
			// unit is shown. For example, 3725 s gives 1 h, 2 min and 5 s, so the hour_before
			// string is used with 1. A future time on the same day gives a negative gap and falls
			// through to the current string.
			long diff = (now.getTime() - past.getTime()) / 1000;
			int hours = (int) (diff / (60 * 60));
			int minutes = (int) (diff - hours * 60 * 60) / 60;
			int seconds = (int) (diff - hours * 60 * 60 - minutes * 60);
			
			if (hours > 0)
				return String.format(context.getString(R.string.hour_before), hours);
			
			if (minutes > 0)
				return String.format(context.getString(R.string.minute_before), minutes);
			
			if (seconds > 0)
				return String.format(context.getString(R.string.second_before), seconds);
			
			return context.getString(R.string.current);	
		} else {
			// Any other day uses the caller's pattern in the default time zone.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			return format.format(past);
		}
	}

	public static String formatTimestampWithPattern(Context context, String timestamp,String pattern){
		SimpleDateFormat utcFormat = new SimpleDateFormat(UTC_FORMAT);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Stays empty when the timestamp does not parse.
		String time = "";
		try{
			Date d = utcFormat.parse(timestamp);
			time= formatTimeWithPattern(context, d.getTime(), pattern);
		}catch (Exception e){
			
		}
		return time; 
	}
	
	public static String formatTimestamp(Context context, String timestamp) {
		SimpleDateFormat utcFormat = new SimpleDateFormat(UTC_FORMAT);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = "";
		try {
			Date d = utcFormat.parse(timestamp);
			time = formatTimeAgo(context, d.getTime());
		} catch (Exception e) {

		}
		return time;
	}

	public static Date parseUtc(String s) {
		SimpleDateFormat utcFormat = new SimpleDateFormat(UTC_FORMAT);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date d = utcFormat.parse(s);
			return d;
		} catch (Exception e) {
			return null;
		}
	}
}
