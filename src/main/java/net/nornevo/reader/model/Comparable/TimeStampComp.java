package net.nornevo.reader.model.Comparable;

import org.joda.time.DateTime;

/**
 * 可比较的对象
 */
public interface TimeStampComp extends Comparable<TimeStampComp> {
	/**
	 * 获取日期
	 */
	DateTime getDateTime();
}
