/*
 * Turns a Joda DateTime into a short relative-time label, measured against
 * TimeUtils.getServerTime(), and falls back to a formatted date once the gap reaches 14 days.
 */
package net.nornevo.reader.utils;

/**
 * 计算过去时间到现在的描述文本
 * 
 * 计算规则如下
 * 1，不足2分钟：一会儿之前
 * 2，不足1小时：N分钟之前
 * 3，不足1天：N小时之前
 * 4，不足7天：N天之前；不足14天：一周之前
 * 5，其余：HH:mm yyyy-MM-dd
 */
public class TimeAgo {

	private TimeAgo() {
		
	}

	
	public static String format( final org.joda.time.DateTime dateTime) {
		
		if( dateTime == null)
			return "";
				
		org.joda.time.DateTime now = TimeUtils.getServerTime();
		
		long lastRefTime =  dateTime.getMillis();
		long chaseRefTime = now.getMillis();
		
		org.joda.time.Interval interval= null;
		// Joda's Interval rejects a start later than its end, so the earlier instant goes first; a
		// future time is therefore measured the same way as a past one.
		if (lastRefTime <= chaseRefTime) {
			interval = new org.joda.time.Interval(lastRefTime, chaseRefTime);
		} else {
			interval = new org.joda.time.Interval(chaseRefTime, lastRefTime);
		}
		
		// 1,day 
		int days =  org.joda.time.Days.daysIn( interval).getDays();
		if( days < 1) {
			// 2, hour
			int hours = org.joda.time.Hours.hoursIn(interval).getHours();
			// Example: a 90-minute gap has 0 whole days and 1 whole hour, so it yields "1小时之前".
			if( hours < 1) {
				// 3, minute
				int minutes = org.joda.time.Minutes.minutesIn(interval).getMinutes();
				if( minutes < 2) {
					return "一会儿之前";
				} else {
					return String.valueOf( minutes) + "分钟之前";
				}
			} else {
				return String.valueOf( hours) + "小时之前";
			}
			
		} else if( days < 7){
			return String.valueOf( days) + "天之前";
		} else if( days < 14) {
			return "一周之前";
		} else {
			return dateTime.toString("HH:mm yyyy-MM-dd");
		}
		
	}
	
}
