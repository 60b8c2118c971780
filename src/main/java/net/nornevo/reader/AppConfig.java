/*
 * Build-time constants: debug and test switches both off, a release build type, and the package
 * name, display name, version code and version name.
 */
package net.nornevo.reader;

public final class AppConfig {
	
	public static final boolean DEBUG = false;

	public static final String PACKAGE_NAME = "net.nornevo.reader";
	
	public static final String BUILD_TYPE = "release";
	
	public static final String APP_NAME = "\u5e94\u7528\u5b9d";
	
	public static final int VERSION_CODE = 31;
	
	public static final String VERSION_NAME = "3.7-release";
	
	public static final String BUILD_TIME = "20160204173000";
	
	public static final boolean TEST_MODE = false;
		
}
