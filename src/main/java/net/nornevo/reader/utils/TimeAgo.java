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

	
	public static String format( final org.c.a.c_2 dateTime) {
		
		if( dateTime == null)
			return "";
				
		org.c.a.c_2 now = TimeUtils.getServerTime();
		
		long lastRefTime =  dateTime.x_();
		long chaseRefTime = now.x_();
		
		org.c.a.r interval= null;
		// Puts the smaller value first, so a dateTime later than server time gets the same wording
		// as one equally far in the past.
		if (lastRefTime <= chaseRefTime) {
			interval = new org.c.a.r(lastRefTime, chaseRefTime);
		} else {
			interval = new org.c.a.r(chaseRefTime, lastRefTime);
		}
		
		// 1,day 
		int days =  org.c.a.j.a( interval).h();
		if( days < 1) {
			// 2, hour
			int hours = org.c.a.n.a(interval).h();
			if( hours < 1) {
				// 3, minute
				int minutes = org.c.a.w.a(interval).h();
				// Zero and one minute both give the fixed text.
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
			return dateTime.b("HH:mm yyyy-MM-dd");
		}
		
	}
	
}
