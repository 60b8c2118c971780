package net.nornevo.reader.model.Comparable;

import org.c.a.c_2;

/**
 * 可比较的对象
 */
public interface TimeStampComp extends Comparable<TimeStampComp> {
	/**
	 * 获取日期
	 */
	c_2 getDateTime();
}
