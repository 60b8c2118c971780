package net.nornevo.reader.main.more;

/**
 * Stages a list load passes through. Gone carries no description.
 */
public enum LoadState {
	
	/** 加载中 */
	Loading,
	
	/** 加载错误 */
	Error,
	
	/** 加载完毕 */
	Finished,
	
	/** 重新加载 */
	Refresh,
	 
	Gone
}
